/*
 * Concrete binding for cell_event_picker that reloads its image whenever the asset changes or a
 * full rebind is forced. setAsset stores the asset, sets bit 0x1 and requests a rebind.
 * invalidateAll sets bit 0x2. executeBindings snapshots and clears both bits under the lock, then
 * passes the current asset to the image helper.
 */
package com.cyvotor.eventphotos.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.BR;

public class CellEventPickerBindingImpl extends CellEventPickerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view is located by id; both views reach their slots through binding tags.
        sViewsWithIds = null;
    }

    public CellEventPickerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 2 slots: slot 0 is the root container and slot 1 is the image view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private CellEventPickerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[1]
            );
        this.container.setTag(null);
        this.eventImageView.setTag(null);
        setRootTag(root);
        // Queues the first bind, so the image helper runs once even if setAsset is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the force-all bit, and the 0x3 mask in executeBindings includes it.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.asset is accepted. Other ids return false.
        if (BR.asset == variableId) {
            setAsset((com.cyvotor.eventphotos.models.EventAsset) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAsset(@Nullable com.cyvotor.eventphotos.models.EventAsset Asset) {
        this.mAsset = Asset;
        synchronized(this) {
            // Sets the asset bit, which alone passes the 0x3 mask.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.asset);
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
            dirtyFlags = mDirtyFlags;
            // Clearing inside the same lock means a setAsset call during this pass sets a new bit
            // and schedules another rebind.
            mDirtyFlags = 0;
        }
        com.cyvotor.eventphotos.models.EventAsset asset = mAsset;

        // Either bit passes this mask. A null asset is still handed to setImageFromAsset rather
        // than skipped.
        if ((dirtyFlags & 0x3L) != 0) {

            com.cyvotor.eventphotos.helpers.DataBinderHelper.setImageFromAsset(this.eventImageView, asset);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): asset
        flag 1 (0x2L): null
    flag mapping end*/
}
