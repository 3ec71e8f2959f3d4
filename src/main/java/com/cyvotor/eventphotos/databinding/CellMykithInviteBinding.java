/*
 * Abstract binding for the cell_mykith_invite layout. It references five views, among them a
 * CircleImageView avatar and a SwitchCompat, and carries four bindable variables: an event, a
 * user, a set of events and a map of invites. The static inflate and bind factories delegate to
 * the data binding library, which returns the binding class registered for this layout id. The
 * setters are abstract, and each getter returns the value its setter last stored.
 */
package com.cyvotor.eventphotos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.R;
import com.cyvotor.eventphotos.models.Event;
import com.cyvotor.eventphotos.models.EventUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.HashSet;

public abstract class CellMykithInviteBinding extends ViewDataBinding {
  @NonNull
  public final CircleImageView avatarImageView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final FrameLayout frameLayout6;

  /**
   * The only interactive view among those referenced here.
   */
  @NonNull
  public final SwitchCompat switchInvite;

  @NonNull
  public final TextView titleTextView;

  /**
   * Holds the last value given to setEvent, which may be null.
   */
  @Bindable
  protected Event mEvent;

  /**
   * Raw HashSet: no element type is checked, so whoever sets it and whoever reads it must agree on
   * what it holds.
   */
  @Bindable
  protected HashSet mEvents;

  /**
   * Raw HashMap: keys and values are unchecked in the same way as mEvents.
   */
  @Bindable
  protected HashMap mInvites;

  /**
   * Holds the last value given to setUser, which may be null.
   */
  @Bindable
  protected EventUser mUser;

  /**
   * Only stores the five view references; the subclass supplies them already cast.
   */
  protected CellMykithInviteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CircleImageView avatarImageView, ConstraintLayout container, FrameLayout frameLayout6,
      SwitchCompat switchInvite, TextView titleTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatarImageView = avatarImageView;
    this.container = container;
    this.frameLayout6 = frameLayout6;
    this.switchInvite = switchInvite;
    this.titleTextView = titleTextView;
  }

  public abstract void setEvent(@Nullable Event event);

  @Nullable
  public Event getEvent() {
    return mEvent;
  }

  public abstract void setEvents(@Nullable HashSet events);

  @Nullable
  public HashSet getEvents() {
    return mEvents;
  }

  public abstract void setInvites(@Nullable HashMap invites);

  @Nullable
  public HashMap getInvites() {
    return mInvites;
  }

  public abstract void setUser(@Nullable EventUser user);

  @Nullable
  public EventUser getUser() {
    return mUser;
  }

  @NonNull
  public static CellMykithInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the library's default component, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.cell_mykith_invite, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static CellMykithInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.cell_mykith_invite; with attachToRoot true and a non-null root, the new
    // view is also added to root.
    return ViewDataBinding.<CellMykithInviteBinding>inflateInternal(inflater, R.layout.cell_mykith_invite, root, attachToRoot, component);
  }

  @NonNull
  public static CellMykithInviteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.cell_mykith_invite, null, false, component)
   */
  @NonNull
  @Deprecated
  public static CellMykithInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and false, the view comes back detached and no parent layout params are
    // applied.
    return ViewDataBinding.<CellMykithInviteBinding>inflateInternal(inflater, R.layout.cell_mykith_invite, null, false, component);
  }

  @NonNull
  public static CellMykithInviteBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  @NonNull
  public static CellMykithInviteBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the library chooses the binding class by the cell_mykith_invite
    // layout id.
    return (CellMykithInviteBinding)bind(component, view, R.layout.cell_mykith_invite);
  }
}
