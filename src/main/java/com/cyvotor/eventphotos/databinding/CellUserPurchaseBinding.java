/*
 * Abstract base for the user-purchase cell. It holds final references to the six text views of
 * R.layout.cell_user_purchase and the bindable purchase variable. Each inflate and bind overload
 * ends in inflateInternal or bind with that layout id, using the default binding component unless
 * one is given. The subclass supplies setPurchase, which must store mPurchase and schedule a
 * rebind.
 */
package com.cyvotor.eventphotos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.R;
import com.cyvotor.eventphotos.models.EventUserPurchase;

public abstract class CellUserPurchaseBinding extends ViewDataBinding {
    @NonNull
    public final TextView amountTextView;
    @NonNull
    public final TextView dateTextView;
    @NonNull
    public final TextView streamNameTextView;
    @NonNull
    public final TextView textView24;
    @NonNull
    public final TextView textView26;
    @NonNull
    public final TextView textView27;
    /**
     * Protected so the subclass setter can write it. getPurchase returns it without any further
     * binding work.
     */
    @Bindable
    protected EventUserPurchase mPurchase;

    protected CellUserPurchaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView amountTextView, TextView dateTextView, TextView streamNameTextView
        , TextView textView24, TextView textView26, TextView textView27) {
        super(_bindingComponent, _root, _localFieldCount);
        this.amountTextView = amountTextView;
        this.dateTextView = dateTextView;
        this.streamNameTextView = streamNameTextView;
        this.textView24 = textView24;
        this.textView26 = textView26;
        this.textView27 = textView27;
    }
    public abstract void setPurchase(@Nullable EventUserPurchase Purchase);
    @Nullable
    public EventUserPurchase getPurchase() {
        return mPurchase;
    }

    @NonNull
    public static CellUserPurchaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the app-wide default binding component to the four-argument overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static CellUserPurchaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<CellUserPurchaseBinding>inflateInternal(inflater, R.layout.cell_user_purchase, root, attachToRoot, component);
    }
    @NonNull
    public static CellUserPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static CellUserPurchaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Null parent and attachToRoot false: the new view comes back detached, and the caller
        // adds it to a parent.
        return ViewDataBinding.<CellUserPurchaseBinding>inflateInternal(inflater, R.layout.cell_user_purchase, null, false, component);
    }
    public static CellUserPurchaseBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static CellUserPurchaseBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the view being the root of a cell_user_purchase layout.
        return (CellUserPurchaseBinding)bind(component, view, R.layout.cell_user_purchase);
    }
}
