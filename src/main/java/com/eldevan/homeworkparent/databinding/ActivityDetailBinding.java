/*
 * Gives typed access to the views of the homework detail layout: back, page and retry buttons, the
 * state, content and image cards, two progress bars and several text views. inflate builds
 * R.layout.activity_detail without attaching it, optionally adds it to a parent, and passes the
 * root to bind. bind resolves the 18 child ids in a fixed order and either constructs the binding
 * or throws, naming the first id it could not find. The root is cast to LinearLayout, so the
 * layout's top-level view has to be one.
 */
package com.eldevan.homeworkparent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldevan.homeworkparent.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Instances come only from bind, and every view field is final, so the binding never points at
 * views from a later inflation.
 */
public final class ActivityDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A TextView rather than a button, so the back control is tapped as text; only its type is fixed
   * here.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final MaterialButton btnPrevious;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final MaterialButton btnRetryImage;

  @NonNull
  public final MaterialCardView contentCard;

  @NonNull
  public final ImageView image;

  @NonNull
  public final MaterialCardView imageCard;

  @NonNull
  public final ProgressBar imageLoading;

  @NonNull
  public final ProgressBar loading;

  /**
   * Typed as the LinearLayout container. btnPrevious and btnNext are bound separately, and bind
   * does not check that they sit inside this layout.
   */
  @NonNull
  public final LinearLayout pageControls;

  @NonNull
  public final MaterialCardView stateCard;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvImageStatus;

  @NonNull
  public final TextView tvPage;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvText;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind passes views it has already found, in the same order as these parameters.
   */
  private ActivityDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull MaterialButton btnNext, @NonNull MaterialButton btnPrevious,
      @NonNull MaterialButton btnRetry, @NonNull MaterialButton btnRetryImage,
      @NonNull MaterialCardView contentCard, @NonNull ImageView image,
      @NonNull MaterialCardView imageCard, @NonNull ProgressBar imageLoading,
      @NonNull ProgressBar loading, @NonNull LinearLayout pageControls,
      @NonNull MaterialCardView stateCard, @NonNull TextView tvDate, @NonNull TextView tvImageStatus,
      @NonNull TextView tvPage, @NonNull TextView tvStatus, @NonNull TextView tvText,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnNext = btnNext;
    this.btnPrevious = btnPrevious;
    this.btnRetry = btnRetry;
    this.btnRetryImage = btnRetryImage;
    this.contentCard = contentCard;
    this.image = image;
    this.imageCard = imageCard;
    this.imageLoading = imageLoading;
    this.loading = loading;
    this.pageControls = pageControls;
    this.stateCard = stateCard;
    this.tvDate = tvDate;
    this.tvImageStatus = tvImageStatus;
    this.tvPage = tvPage;
    this.tvStatus = tvStatus;
    this.tvText = tvText;
    this.tvTitle = tvTitle;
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
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes have nothing to produce LayoutParams from,
    // and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false, so the returned view is the layout's own root, which bind needs,
    // while a given parent still supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    // With attachToParent true the caller has to pass a non-null parent, because addView is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of the lookups decides which id the error names. For example, if tvStatus and
   * tvTitle were both missing, tvStatus would be reported.
   */
  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // A labelled block, not a loop. Any break jumps past the return, so the code after the block
    // runs only on a failed lookup.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnNext;
      // The local type MaterialButton sets the cast. A plain Button under this id would throw
      // ClassCastException rather than reaching the missing-view message.
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPrevious;
      MaterialButton btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnRetryImage;
      MaterialButton btnRetryImage = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryImage == null) {
        break missingId;
      }

      id = R.id.contentCard;
      MaterialCardView contentCard = ViewBindings.findChildViewById(rootView, id);
      if (contentCard == null) {
        break missingId;
      }

      id = R.id.image;
      // A null here means only that no view under the root has this id; it says nothing about
      // what, if anything, the ImageView shows.
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.imageCard;
      MaterialCardView imageCard = ViewBindings.findChildViewById(rootView, id);
      if (imageCard == null) {
        break missingId;
      }

      id = R.id.imageLoading;
      ProgressBar imageLoading = ViewBindings.findChildViewById(rootView, id);
      if (imageLoading == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.pageControls;
      LinearLayout pageControls = ViewBindings.findChildViewById(rootView, id);
      if (pageControls == null) {
        break missingId;
      }

      id = R.id.stateCard;
      MaterialCardView stateCard = ViewBindings.findChildViewById(rootView, id);
      if (stateCard == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvImageStatus;
      TextView tvImageStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvImageStatus == null) {
        break missingId;
      }

      id = R.id.tvPage;
      TextView tvPage = ViewBindings.findChildViewById(rootView, id);
      if (tvPage == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvText;
      TextView tvText = ViewBindings.findChildViewById(rootView, id);
      if (tvText == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Arguments have to follow the constructor's parameter order. Several parameters share a
      // type, such as the four MaterialButtons and six TextViews, so a swap would compile but bind
      // views to the wrong fields.
      return new ActivityDetailBinding((LinearLayout) rootView, btnBack, btnNext, btnPrevious,
          btnRetry, btnRetryImage, contentCard, image, imageCard, imageLoading, loading,
          pageControls, stateCard, tvDate, tvImageStatus, tvPage, tvStatus, tvText, tvTitle);
    }
    // Converts the id left by the failing step into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view ends in this same NullPointerException, whether reached through inflate
    // or through a direct call to bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
