/*
 * Concrete binding for cell_comment that copies a comment and its user into the row's views. Each
 * setter stores its value, sets one bit in mDirtyFlags and requests a rebind. executeBindings
 * later snapshots and clears the flags under the lock, then updates only the views whose inputs
 * changed. User fields feed the avatar image and the sender text, and comment fields feed the
 * comment and date text. A third bit, set by invalidateAll, forces both groups. Setters and the
 * rebind pass share the flags, so every read and write of them is synchronized on this.
 */
package com.cyvotor.eventphotos.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.BR;
import com.cyvotor.eventphotos.R;

public class CellCommentBindingImpl extends CellCommentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only frameLayout6 is located by id, and it goes to slot 5. The other views reach their
        // slots through the layout's binding tags.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.frameLayout6, 5);
    }

    public CellCommentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 is the size of the bindings array: slots 0 to 5, one for each view passed to the
        // private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private CellCommentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means no observable is watched, which matches onFieldChange always
        // returning false.
        super(bindingComponent, root, 0
            , (de.hdodenhof.circleimageview.CircleImageView) bindings[1]
            , (com.cyvotor.eventphotos.extensions.LatoRegularTextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[5]
            , (com.cyvotor.eventphotos.extensions.LatoRegularTextView) bindings[3]
            );
        // Clears the tags that mapBindings used to find these views. frameLayout6 was found by id
        // instead, so its tag is not touched.
        this.avatarImageView.setTag(null);
        this.commentTextView.setTag(null);
        this.dateTextView.setTag(null);
        this.frameLayout5.setTag(null);
        this.senderTextView.setTag(null);
        // Tags the root with this binding, so a later bind or getBinding on the root view returns
        // this instance.
        setRootTag(root);
        // Queues a first full bind, so the views are filled even if no variable is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the force-all bit. It passes both the 0x5 and the 0x6 masks in
                // executeBindings, so every view is rewritten.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The field starts as all ones, so the binding already reports pending work before
            // invalidateAll narrows the flags to 0x4.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Accepts BR.user and BR.comment. Any other id changes nothing and returns false.
        if (BR.user == variableId) {
            // A non-null value that is not an EventUser throws ClassCastException here; null
            // passes the cast.
            setUser((com.cyvotor.eventphotos.models.EventUser) variable);
        }
        else if (BR.comment == variableId) {
            setComment((com.cyvotor.eventphotos.models.EventUserComment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUser(@Nullable com.cyvotor.eventphotos.models.EventUser User) {
        this.mUser = User;
        synchronized(this) {
            // Bit 0x1 selects only the user group. 0x1 & 0x5 is nonzero and 0x1 & 0x6 is zero, so
            // the comment views are not recomputed.
            mDirtyFlags |= 0x1L;
        }
        // Tells registered property-change listeners that the user variable changed.
        notifyPropertyChanged(BR.user);
        // Schedules executeBindings rather than running it now, so several setter calls made
        // before the next pass are applied together.
        super.requestRebind();
    }
    @Override
    public void setComment(@Nullable com.cyvotor.eventphotos.models.EventUserComment Comment) {
        this.mComment = Comment;
        synchronized(this) {
            // Bit 0x2 passes only the 0x6 mask, so only the comment and date texts are rebuilt.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.comment);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The snapshot and the clear happen in one locked step. A setter running during this
            // pass therefore sets a fresh bit and triggers another rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String userUsername = null;
        java.lang.Long commentCreatedAt = null;
        java.lang.String userAvatarURL = null;
        long safeUnboxCommentCreatedAt = 0;
        java.lang.String commentTimeCommentCreatedAt = null;
        com.cyvotor.eventphotos.models.EventUser user = mUser;
        com.cyvotor.eventphotos.models.EventUserComment comment = mComment;
        java.lang.String commentComment = null;

        if ((dirtyFlags & 0x5L) != 0) {



                // With a null user, both strings stay null, and the avatar and sender are still
                // bound with null rather than skipped.
                if (user != null) {
                    // read user.username
                    userUsername = user.getUsername();
                    // read user.avatarURL
                    userAvatarURL = user.getAvatarURL();
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {



                if (comment != null) {
                    // read comment.createdAt
                    commentCreatedAt = comment.getCreatedAt();
                    // read comment.comment
                    commentComment = comment.getComment();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(comment.createdAt)
                safeUnboxCommentCreatedAt = androidx.databinding.ViewDataBinding.safeUnbox(commentCreatedAt);
                // read com.cyvotor.eventphotos.helpers.DateTimeHelper.INSTANCE.getCommentTime(androidx.databinding.ViewDataBinding.safeUnbox(comment.createdAt))
                commentTimeCommentCreatedAt = com.cyvotor.eventphotos.helpers.DateTimeHelper.INSTANCE.getCommentTime(safeUnboxCommentCreatedAt);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // Writes happen only after all reads, grouped by the same masks. A user change touches
            // these two views only.
            com.cyvotor.eventphotos.helpers.DataBinderHelper.setImage(this.avatarImageView, userAvatarURL);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.senderTextView, userUsername);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.commentTextView, commentComment);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dateTextView, commentTimeCommentCreatedAt);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): user
        flag 1 (0x2L): comment
        flag 2 (0x4L): null
    flag mapping end*/
}
