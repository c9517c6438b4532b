/*
 * Gives typed access to the views of the add-homework layout, so calling code needs no id lookups
 * or casts of its own. Both inflate overloads build R.layout.activity_add without attaching it,
 * optionally add it to a parent, and then pass the root to bind. bind resolves each required child
 * by id in a fixed order and either builds the binding or throws, naming the first id it could not
 * find. The top-level view of the layout has to be a LinearLayout, since bind casts the root to
 * that type. Every field is final, so a binding reflects the view tree as it stood when bind ran.
 */
package com.eldevan.homeworkparent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldevan.homeworkparent.R;

/**
 * Instances come only from bind, because the constructor is private and bind only calls it once
 * every child view has been found.
 */
public final class ActivityAddBinding implements ViewBinding {
  /**
   * Returned by getRoot; unlike the child views it is private and not exposed as a field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnDate;

  @NonNull
  public final Button btnPick;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final CheckBox cbPinyin;

  @NonNull
  public final CheckBox cbSeparate;

  @NonNull
  public final EditText etText;

  @NonNull
  public final EditText etTitle;

  /**
   * Typed as a LinearLayout container, not as an ImageView, so it is a group of views rather than
   * a single image.
   */
  @NonNull
  public final LinearLayout imgPreview;

  @NonNull
  public final RadioButton rbBw;

  @NonNull
  public final RadioButton rbColor;

  @NonNull
  public final RadioButton rbFontLarge;

  @NonNull
  public final RadioButton rbFontMedium;

  @NonNull
  public final RadioButton rbFontSmall;

  @NonNull
  public final RadioButton rbFontXLarge;

  @NonNull
  public final RadioButton rbLandscape;

  @NonNull
  public final RadioButton rbPortrait;

  @NonNull
  public final RadioGroup rgColor;

  @NonNull
  public final RadioGroup rgFontSize;

  @NonNull
  public final RadioGroup rgOrientation;

  @NonNull
  public final TextView tvImgCount;

  @NonNull
  public final TextView tvPageTitle;

  /**
   * Private, so no caller can build a binding with null views; bind has already checked each
   * argument before it gets here.
   */
  private ActivityAddBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnDate, @NonNull Button btnPick, @NonNull Button btnSubmit,
      @NonNull CheckBox cbPinyin, @NonNull CheckBox cbSeparate, @NonNull EditText etText,
      @NonNull EditText etTitle, @NonNull LinearLayout imgPreview, @NonNull RadioButton rbBw,
      @NonNull RadioButton rbColor, @NonNull RadioButton rbFontLarge,
      @NonNull RadioButton rbFontMedium, @NonNull RadioButton rbFontSmall,
      @NonNull RadioButton rbFontXLarge, @NonNull RadioButton rbLandscape,
      @NonNull RadioButton rbPortrait, @NonNull RadioGroup rgColor, @NonNull RadioGroup rgFontSize,
      @NonNull RadioGroup rgOrientation, @NonNull TextView tvImgCount,
      @NonNull TextView tvPageTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDate = btnDate;
    this.btnPick = btnPick;
    this.btnSubmit = btnSubmit;
    this.cbPinyin = cbPinyin;
    this.cbSeparate = cbSeparate;
    this.etText = etText;
    this.etTitle = etTitle;
    this.imgPreview = imgPreview;
    this.rbBw = rbBw;
    this.rbColor = rbColor;
    this.rbFontLarge = rbFontLarge;
    this.rbFontMedium = rbFontMedium;
    this.rbFontSmall = rbFontSmall;
    this.rbFontXLarge = rbFontXLarge;
    this.rbLandscape = rbLandscape;
    this.rbPortrait = rbPortrait;
    this.rgColor = rgColor;
    this.rgFontSize = rgFontSize;
    this.rgOrientation = rgOrientation;
    this.tvImgCount = tvImgCount;
    this.tvPageTitle = tvPageTitle;
  }

  /**
   * Required by ViewBinding; gives back the same view that was passed to bind, typed as the
   * layout's LinearLayout root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes have no parent to produce LayoutParams,
    // and the view is not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so inflate returns the layout's own root rather
    // than the parent, which is what bind needs. Passing the parent still lets it generate
    // LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_add, parent, false);
    // When attachToParent is true the caller has to supply a non-null parent, because addView is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the children in the fixed order below, so a layout missing several ids reports only
   * the first of them. For example, if both etText and tvImgCount were absent, the message would
   * name etText.
   */
  @NonNull
  public static ActivityAddBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // A labelled block, not a loop. Each break skips the return below, so the code after the block
    // runs only when a lookup failed.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById returns null when no view under the root has this id. The generic result
      // is cast to the declared local type, so a view of some other class under this id throws
      // ClassCastException instead of taking the missing-view path.
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDate;
      TextView btnDate = ViewBindings.findChildViewById(rootView, id);
      if (btnDate == null) {
        break missingId;
      }

      id = R.id.btnPick;
      Button btnPick = ViewBindings.findChildViewById(rootView, id);
      if (btnPick == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.cbPinyin;
      CheckBox cbPinyin = ViewBindings.findChildViewById(rootView, id);
      if (cbPinyin == null) {
        break missingId;
      }

      id = R.id.cbSeparate;
      CheckBox cbSeparate = ViewBindings.findChildViewById(rootView, id);
      if (cbSeparate == null) {
        break missingId;
      }

      id = R.id.etText;
      EditText etText = ViewBindings.findChildViewById(rootView, id);
      if (etText == null) {
        break missingId;
      }

      id = R.id.etTitle;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.imgPreview;
      LinearLayout imgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgPreview == null) {
        break missingId;
      }

      id = R.id.rbBw;
      RadioButton rbBw = ViewBindings.findChildViewById(rootView, id);
      if (rbBw == null) {
        break missingId;
      }

      id = R.id.rbColor;
      RadioButton rbColor = ViewBindings.findChildViewById(rootView, id);
      if (rbColor == null) {
        break missingId;
      }

      id = R.id.rbFontLarge;
      RadioButton rbFontLarge = ViewBindings.findChildViewById(rootView, id);
      if (rbFontLarge == null) {
        break missingId;
      }

      id = R.id.rbFontMedium;
      RadioButton rbFontMedium = ViewBindings.findChildViewById(rootView, id);
      if (rbFontMedium == null) {
        break missingId;
      }

      id = R.id.rbFontSmall;
      RadioButton rbFontSmall = ViewBindings.findChildViewById(rootView, id);
      if (rbFontSmall == null) {
        break missingId;
      }

      id = R.id.rbFontXLarge;
      RadioButton rbFontXLarge = ViewBindings.findChildViewById(rootView, id);
      if (rbFontXLarge == null) {
        break missingId;
      }

      id = R.id.rbLandscape;
      RadioButton rbLandscape = ViewBindings.findChildViewById(rootView, id);
      if (rbLandscape == null) {
        break missingId;
      }

      id = R.id.rbPortrait;
      RadioButton rbPortrait = ViewBindings.findChildViewById(rootView, id);
      if (rbPortrait == null) {
        break missingId;
      }

      id = R.id.rgColor;
      RadioGroup rgColor = ViewBindings.findChildViewById(rootView, id);
      if (rgColor == null) {
        break missingId;
      }

      id = R.id.rgFontSize;
      RadioGroup rgFontSize = ViewBindings.findChildViewById(rootView, id);
      if (rgFontSize == null) {
        break missingId;
      }

      id = R.id.rgOrientation;
      RadioGroup rgOrientation = ViewBindings.findChildViewById(rootView, id);
      if (rgOrientation == null) {
        break missingId;
      }

      id = R.id.tvImgCount;
      TextView tvImgCount = ViewBindings.findChildViewById(rootView, id);
      if (tvImgCount == null) {
        break missingId;
      }

      id = R.id.tvPageTitle;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      // The argument order has to match the constructor's parameter order exactly. Many parameters
      // share a type, such as the seven RadioButtons, so a swap would still compile but bind views
      // to the wrong fields.
      return new ActivityAddBinding((LinearLayout) rootView, btnBack, btnDate, btnPick, btnSubmit,
          cbPinyin, cbSeparate, etText, etTitle, imgPreview, rbBw, rbColor, rbFontLarge,
          rbFontMedium, rbFontSmall, rbFontXLarge, rbLandscape, rbPortrait, rgColor, rgFontSize,
          rgOrientation, tvImgCount, tvPageTitle);
    }
    // Turns the numeric id left by the failed step into its full resource name, so the message
    // names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Any missing view, whichever one it is, ends in this NullPointerException, for callers of
    // inflate and bind alike.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
