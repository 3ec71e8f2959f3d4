/*
 * Abstract binding for the cell_mykith_event layout. It holds six view references, among them a
 * Guideline, and two bindable variables: an event and that event's user settings. The static
 * inflate and bind factories delegate to the data binding library, which returns the concrete
 * subclass registered for this layout. The subclass implements both setters and the getters return
 * what they last stored.
 */
package com.cyvotor.eventphotos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.R;
import com.cyvotor.eventphotos.models.Event;
import com.cyvotor.eventphotos.models.EventUserSettings;

public abstract class CellMykithEventBinding extends ViewDataBinding {
  @NonNull
  public final ImageView accessoryImageView;

  /**
   * Filled from binding slot 0, so this field is the layout's root view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final FrameLayout frameLayout6;

  /**
   * A Guideline has no content of its own; it is kept here only because the subclass maps it by
   * id.
   */
  @NonNull
  public final Guideline guideline12;

  @NonNull
  public final TextView memberRoleTextView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Holds the last value given to setEvent, which may be null. The title text comes from it.
   */
  @Bindable
  protected Event mEvent;

  /**
   * Holds the last value given to setEventSettings, which may be null. The subclass passes it to
   * the helper that fills the role text.
   */
  @Bindable
  protected EventUserSettings mEventSettings;

  /**
   * Only stores the six view references, which the subclass casts from its bindings array in
   * constructor order.
   */
  protected CellMykithEventBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView accessoryImageView, ConstraintLayout container, FrameLayout frameLayout6,
      Guideline guideline12, TextView memberRoleTextView, TextView titleTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.accessoryImageView = accessoryImageView;
    this.container = container;
    this.frameLayout6 = frameLayout6;
    this.guideline12 = guideline12;
    this.memberRoleTextView = memberRoleTextView;
    this.titleTextView = titleTextView;
  }

  public abstract void setEvent(@Nullable Event event);

  @Nullable
  public Event getEvent() {
    return mEvent;
  }

  public abstract void setEventSettings(@Nullable EventUserSettings eventSettings);

  @Nullable
  public EventUserSettings getEventSettings() {
    return mEventSettings;
  }

  @NonNull
  public static CellMykithEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the library's default component, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.cell_mykith_event, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static CellMykithEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.cell_mykith_event; with attachToRoot true and a non-null root, the new
    // view is also added to root.
    return ViewDataBinding.<CellMykithEventBinding>inflateInternal(inflater, R.layout.cell_mykith_event, root, attachToRoot, component);
  }

  @NonNull
  public static CellMykithEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.cell_mykith_event, null, false, component)
   */
  @NonNull
  @Deprecated
  public static CellMykithEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and false, the view comes back detached and no parent layout params are
    // applied.
    return ViewDataBinding.<CellMykithEventBinding>inflateInternal(inflater, R.layout.cell_mykith_event, null, false, component);
  }

  @NonNull
  public static CellMykithEventBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  @NonNull
  public static CellMykithEventBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the library picks the binding class by the cell_mykith_event layout
    // id.
    return (CellMykithEventBinding)bind(component, view, R.layout.cell_mykith_event);
  }
}
