package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leo.xposed.xradiant.R;

/**
 * Views of activity_login. The til* wrappers are required by inflate, but only their inner edit
 * texts are exposed.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText captcha;

  @NonNull
  public final ImageView ivCaptcha;

  @NonNull
  public final LinearLayout llCaptcha;

  @NonNull
  public final MaterialButton login;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final MaterialButton register;

  @NonNull
  public final TextInputEditText username;

  public ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText captcha, @NonNull ImageView ivCaptcha,
      @NonNull LinearLayout llCaptcha, @NonNull MaterialButton login,
      @NonNull TextInputEditText password, @NonNull MaterialButton register,
      @NonNull TextInputEditText username) {
    this.rootView = rootView;
    this.captcha = captcha;
    this.ivCaptcha = ivCaptcha;
    this.llCaptcha = llCaptcha;
    this.login = login;
    this.password = password;
    this.register = register;
    this.username = username;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller must attach getRoot().
    View root = inflater.inflate(R.layout.activity_login, null, false);
    int id;
    // id is stored before each lookup, so on a break it still holds the first missing view's id.
    missingId: {
      id = R.id.captcha;
      TextInputEditText captcha = ViewBindings.findChildViewById(root, id);
      if (captcha == null) {
        break missingId;
      }

      // The cast comes after the captcha check. A missing captcha is reported as
      // NullPointerException before a wrong root type can raise ClassCastException.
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

      id = R.id.login;
      MaterialButton login = ViewBindings.findChildViewById(root, id);
      if (login == null) {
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

      // tilCaptcha, tilPassword and tilUsername have no fields. Removing any of them from the
      // layout still makes inflate throw.
      id = R.id.tilCaptcha;
      TextInputLayout tilCaptcha = ViewBindings.findChildViewById(root, id);
      if (tilCaptcha == null) {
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

      id = R.id.username;
      TextInputEditText username = ViewBindings.findChildViewById(root, id);
      if (username == null) {
        break missingId;
      }

      return new ActivityLoginBinding(rootView, captcha, ivCaptcha, llCaptcha, login,
          password, register, username);
    }
    // This unchecked NullPointerException, with the missing id's resource name in its message, is
    // the only outcome for an absent view.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
