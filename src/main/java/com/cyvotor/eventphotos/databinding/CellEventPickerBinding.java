/*
 * Abstract binding for the cell_event_picker layout, which has a root ConstraintLayout and an
 * image view, plus one bindable asset variable. The static inflate and bind factories delegate to
 * the data binding library, which returns the concrete subclass registered for this layout. The
 * subclass implements setAsset, and getAsset returns the last value it stored.
 */
package com.cyvotor.eventphotos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.R;
import com.cyvotor.eventphotos.models.EventAsset;

public abstract class CellEventPickerBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView eventImageView;

  /**
   * Holds the last value passed to setAsset, which may be null. The subclass loads the image from
   * it on each rebind.
   */
  @Bindable
  protected EventAsset mAsset;

  /**
   * Only stores the two view references, which the subclass casts from binding slots 0 and 1.
   */
  protected CellEventPickerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout container, ImageView eventImageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.eventImageView = eventImageView;
  }

  public abstract void setAsset(@Nullable EventAsset asset);

  @Nullable
  public EventAsset getAsset() {
    return mAsset;
  }

  @NonNull
  public static CellEventPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the library's default component, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.cell_event_picker, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static CellEventPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.cell_event_picker; with attachToRoot true and a non-null root, the new
    // view is also added to root.
    return ViewDataBinding.<CellEventPickerBinding>inflateInternal(inflater, R.layout.cell_event_picker, root, attachToRoot, component);
  }

  @NonNull
  public static CellEventPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.cell_event_picker, null, false, component)
   */
  @NonNull
  @Deprecated
  public static CellEventPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and false, the view comes back detached and no parent layout params are
    // applied.
    return ViewDataBinding.<CellEventPickerBinding>inflateInternal(inflater, R.layout.cell_event_picker, null, false, component);
  }

  @NonNull
  public static CellEventPickerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  @NonNull
  public static CellEventPickerBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the library chooses the binding class by the cell_event_picker layout
    // id.
    return (CellEventPickerBinding)bind(component, view, R.layout.cell_event_picker);
  }
}
