package unnamed

import com.leo.xposed.xradiant.databinding.LayoutDataBinding

// The call forms the local table viewer (DataFragment) uses.

/** A long press on a row of the table viewer: the row's binding and its item. */
@Suppress("FunctionName")
fun ItemLongClickListener(block: (LayoutDataBinding, Any?) -> Boolean) =
    LongClickListener { binding, item -> block(binding as LayoutDataBinding, item) }
