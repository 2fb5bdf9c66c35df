package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leo.xposed.xradiant.R;

/**
 * Views of activity_register. tvTips and the four til* layouts must exist but are not exposed.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton cancel;

  @NonNull
  public final TextInputEditText captcha;

  @NonNull
  public final TextInputEditText confirmPassword;

  @NonNull
  public final ImageView ivCaptcha;

  @NonNull
  public final LinearLayout llCaptcha;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final MaterialButton register;

  @NonNull
  public final TextView tvViewUserId;

  @NonNull
  public final TextInputEditText username;

  public ActivityRegisterBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton cancel, @NonNull TextInputEditText captcha,
      @NonNull TextInputEditText confirmPassword, @NonNull ImageView ivCaptcha,
      @NonNull LinearLayout llCaptcha, @NonNull TextInputEditText password,
      @NonNull MaterialButton register, @NonNull TextView tvViewUserId,
      @NonNull TextInputEditText username) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.captcha = captcha;
    this.confirmPassword = confirmPassword;
    this.ivCaptcha = ivCaptcha;
    this.llCaptcha = llCaptcha;
    this.password = password;
    this.register = register;
    this.tvViewUserId = tvViewUserId;
    this.username = username;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller must attach getRoot().
    View root = inflater.inflate(R.layout.activity_register, null, false);
    int id;
    // Each step records its id before looking up, so after a break id names the first missing
    // view.
    missingId: {
      id = R.id.cancel;
      MaterialButton cancel = ViewBindings.findChildViewById(root, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.captcha;
      TextInputEditText captcha = ViewBindings.findChildViewById(root, id);
      if (captcha == null) {
        break missingId;
      }

      id = R.id.confirmPassword;
      TextInputEditText confirmPassword = ViewBindings.findChildViewById(root, id);
      if (confirmPassword == null) {
        break missingId;
      }

      // The cast sits after cancel, captcha and confirmPassword are found. If any of those is
      // missing, that is reported before a wrong root type throws ClassCastException.
      ConstraintLayout rootView = (ConstraintLayout) root;

      id = R.id.ivCaptcha;
      ImageView ivCaptcha = ViewBindings.findChildViewById(root, id);
      if (ivCaptcha == null) {
        break missingId;
      }

      id = R.id.llCaptcha;
      LinearLayout llCaptcha = ViewBindings.findChildViewById(root, id);
      if (llCaptcha == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(root, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.register;
      MaterialButton register = ViewBindings.findChildViewById(root, id);
      if (register == null) {
        break missingId;
      }

      id = R.id.tilCaptcha;
      TextInputLayout tilCaptcha = ViewBindings.findChildViewById(root, id);
      if (tilCaptcha == null) {
        break missingId;
      }

      id = R.id.tilConfirmPassword;
      TextInputLayout tilConfirmPassword = ViewBindings.findChildViewById(root, id);
      if (tilConfirmPassword == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(root, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(root, id);
      if (tilUsername == null) {
        break missingId;
      }

      // tvTips is required, but no field keeps it. Removing it from the layout makes inflate
      // throw.
      id = R.id.tvTips;
      TextView tvTips = ViewBindings.findChildViewById(root, id);
      if (tvTips == null) {
        break missingId;
      }

      // The generic lookup casts to TextView at assignment, so another widget type under this id
      // throws ClassCastException.
      id = R.id.tvViewUserId;
      TextView tvViewUserId = ViewBindings.findChildViewById(root, id);
      if (tvViewUserId == null) {
        break missingId;
      }

      id = R.id.username;
      TextInputEditText username = ViewBindings.findChildViewById(root, id);
      if (username == null) {
        break missingId;
      }

      // Arguments follow the constructor's field order, not the lookup order. tvTips and the til*
      // views are dropped here.
      return new ActivityRegisterBinding(rootView, cancel, captcha,
          confirmPassword, ivCaptcha, llCaptcha, password, register, tvViewUserId, username);
    }
    // getResourceName yields the full package:type/entry name used in the message.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
