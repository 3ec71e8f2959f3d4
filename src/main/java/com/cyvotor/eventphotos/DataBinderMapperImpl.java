/*
 * Maps the app's data-binding layouts to their binding classes for the androidx data binding
 * runtime. A layout resource id is first translated into a small local code through
 * INTERNAL_LAYOUT_ID_LOOKUP, then the inflated root view's tag must equal the expected
 * "layout/<name>_0" string before the matching binding is constructed. getLayoutId makes the
 * reverse trip from tag to resource id, and convertBrIdToString turns BR ids back into property
 * names. collectDependencies hands the runtime the library's base-adapter mapper so its layouts
 * are served as well.
 */
package com.cyvotor.eventphotos;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.databinding.CellCommentBindingImpl;
import com.cyvotor.eventphotos.databinding.CellEventPickerBindingImpl;
import com.cyvotor.eventphotos.databinding.CellMykithEventBindingImpl;
import com.cyvotor.eventphotos.databinding.CellMykithInviteBindingImpl;
import com.cyvotor.eventphotos.databinding.CellUserPurchaseBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_CELLCOMMENT = 1;

  private static final int LAYOUT_CELLEVENTPICKER = 2;

  private static final int LAYOUT_CELLMYKITHEVENT = 3;

  private static final int LAYOUT_CELLMYKITHINVITE = 4;

  private static final int LAYOUT_CELLUSERPURCHASE = 5;

  /**
   * Translates an R.layout id to the local code 1–5; SparseIntArray.get returns 0 for a layout not
   * listed, which both getDataBinder methods treat as no match.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cell_comment, LAYOUT_CELLCOMMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cell_event_picker, LAYOUT_CELLEVENTPICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cell_mykith_event, LAYOUT_CELLMYKITHEVENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cell_mykith_invite, LAYOUT_CELLMYKITHINVITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cell_user_purchase, LAYOUT_CELLUSERPURCHASE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_CELLCOMMENT: {
          // The tag comparison confirms the view was inflated from the exact layout this mapper
          // knows before its binding class reads the view.
          if ("layout/cell_comment_0".equals(tag)) {
            return new CellCommentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cell_comment is invalid. Received: " + tag);
        }
        case  LAYOUT_CELLEVENTPICKER: {
          if ("layout/cell_event_picker_0".equals(tag)) {
            return new CellEventPickerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cell_event_picker is invalid. Received: " + tag);
        }
        case  LAYOUT_CELLMYKITHEVENT: {
          if ("layout/cell_mykith_event_0".equals(tag)) {
            return new CellMykithEventBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cell_mykith_event is invalid. Received: " + tag);
        }
        case  LAYOUT_CELLMYKITHINVITE: {
          if ("layout/cell_mykith_invite_0".equals(tag)) {
            return new CellMykithInviteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cell_mykith_invite is invalid. Received: " + tag);
        }
        case  LAYOUT_CELLUSERPURCHASE: {
          if ("layout/cell_user_purchase_0".equals(tag)) {
            return new CellUserPurchaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for cell_user_purchase is invalid. Received: " + tag);
        }
      }
    }
    // Returns null rather than throwing for layouts not in the table, so an unknown layout id is
    // not treated as an error here.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read, avoiding an index error.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal.intValue();
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Mirrors BR's ids exactly; an id present in BR but not here would come back as null from
   * convertBrIdToString.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(9);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "asset");
      sKeys.put(2, "comment");
      sKeys.put(3, "event");
      sKeys.put(4, "eventSettings");
      sKeys.put(5, "events");
      sKeys.put(6, "invites");
      sKeys.put(7, "purchase");
      sKeys.put(8, "user");
    }
  }

  /**
   * Inverse of the tag strings checked in getDataBinder; each key must equal the tag compared
   * there, or getLayoutId and getDataBinder disagree about a layout.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

    static {
      sKeys.put("layout/cell_comment_0", R.layout.cell_comment);
      sKeys.put("layout/cell_event_picker_0", R.layout.cell_event_picker);
      sKeys.put("layout/cell_mykith_event_0", R.layout.cell_mykith_event);
      sKeys.put("layout/cell_mykith_invite_0", R.layout.cell_mykith_invite);
      sKeys.put("layout/cell_user_purchase_0", R.layout.cell_user_purchase);
    }
  }
}
