/*
 * Abstract binding for the cell_comment layout. It keeps final references to six of the layout's
 * views and two bindable variables: a comment and the user who sent it. Static inflate and bind
 * factories hand off to the data binding library, which returns the concrete subclass registered
 * for this layout. That subclass implements setComment and setUser, and the getters here return
 * whatever those setters last stored. Each overload that takes no component passes the library's
 * default component to the Object-typed overload.
 */
package com.cyvotor.eventphotos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.R;
import com.cyvotor.eventphotos.extensions.LatoRegularTextView;
import com.cyvotor.eventphotos.models.EventUser;
import com.cyvotor.eventphotos.models.EventUserComment;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class CellCommentBinding extends ViewDataBinding {
  @NonNull
  public final CircleImageView avatarImageView;

  @NonNull
  public final LatoRegularTextView commentTextView;

  @NonNull
  public final TextView dateTextView;

  /**
   * Despite its name, this field holds the ConstraintLayout. The subclass fills it from binding
   * slot 0, which is the layout's root.
   */
  @NonNull
  public final ConstraintLayout frameLayout5;

  @NonNull
  public final FrameLayout frameLayout6;

  @NonNull
  public final LatoRegularTextView senderTextView;

  /**
   * Holds the last value given to setComment, which may be null. getComment returns it, and the
   * subclass reads it again on every rebind.
   */
  @Bindable
  protected EventUserComment mComment;

  /**
   * Holds the last value given to setUser, which may be null. The avatar and sender views are
   * filled from it.
   */
  @Bindable
  protected EventUser mUser;

  /**
   * Only stores the view references. The subclass passes them in after casting each entry of its
   * mapped bindings array to the declared type.
   */
  protected CellCommentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CircleImageView avatarImageView, LatoRegularTextView commentTextView, TextView dateTextView,
      ConstraintLayout frameLayout5, FrameLayout frameLayout6, LatoRegularTextView senderTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatarImageView = avatarImageView;
    this.commentTextView = commentTextView;
    this.dateTextView = dateTextView;
    this.frameLayout5 = frameLayout5;
    this.frameLayout6 = frameLayout6;
    this.senderTextView = senderTextView;
  }

  public abstract void setComment(@Nullable EventUserComment comment);

  @Nullable
  public EventUserComment getComment() {
    return mComment;
  }

  public abstract void setUser(@Nullable EventUser user);

  @Nullable
  public EventUser getUser() {
    return mUser;
  }

  @NonNull
  public static CellCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // DataBindingUtil.getDefaultComponent returns null unless a default has been set, and a null
    // component is accepted downstream.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.cell_comment, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static CellCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.cell_comment and returns the binding the library maps to
    // that layout id. When attachToRoot is true and root is non-null, the new view is also added
    // to root.
    return ViewDataBinding.<CellCommentBinding>inflateInternal(inflater, R.layout.cell_comment, root, attachToRoot, component);
  }

  @NonNull
  public static CellCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.cell_comment, null, false, component)
   */
  @NonNull
  @Deprecated
  public static CellCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and attachToRoot false, the view is inflated detached, so no parent layout
    // params are applied to it.
    return ViewDataBinding.<CellCommentBinding>inflateInternal(inflater, R.layout.cell_comment, null, false, component);
  }

  @NonNull
  public static CellCommentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  @NonNull
  public static CellCommentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the library picks the binding class by the cell_comment layout id
    // passed here.
    return (CellCommentBinding)bind(component, view, R.layout.cell_comment);
  }
}
