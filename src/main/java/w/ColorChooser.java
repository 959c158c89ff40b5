/*
 * Binds a fixed, ordered set of swatch views under a parent view to a list of color entries. A
 * Builder collects options, and the constructor then looks up each swatch id under the parent and
 * wraps it in a Swatch. Each Swatch is optionally given a 1-based number label and a click
 * listener. setColors shows one swatch per color with a texture chosen by the shimmer flag, and
 * hides the rest. A click resets every swatch's activated state before the callback runs.
 */
package w;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torletro.beautycircle.model.CloudAlbumDetailMetadata;
import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * A view helper which makes dealing with swatch views easier.
 */
public final class ColorChooser {
	/**
	 * The list order sets each swatch's position: index 0 becomes position 0 and is labelled "1".
	 */
	public static final List<Integer> presetColors = ImmutableList.of(R.id.colorChooser1,
	                                                                  R.id.colorChooser2,
	                                                                  R.id.colorChooser3,
	                                                                  R.id.colorChooser4,
	                                                                  R.id.colorChooser5);

	public interface OnSwatchClickListener {
		void onSwatchClick(int position, boolean activated);
	}

	private final int textFillColor;
	private final int textStrokeColor;
	private final Drawable normalDrawable;
	private final Drawable shimmerDrawable;
	private final List<Swatch> swatches;
	private final View parent;

	public static final class Builder {
		private final View view;
		/**
		 * Parsed as #AARRGGBB, so the first two hex digits are alpha.
		 */
		private int textFillColor = Color.parseColor("#FF3A3A3A");
		private int textStrokeColor = Color.parseColor("#99FFFFFF");
		private Drawable normalDrawable;
		private Drawable shimmerDrawable;
		private OnSwatchClickListener listener;
		private boolean showLabels;
		private List<Integer> swatchIds = presetColors;
		/**
		 * Passed unchanged to each label's setTextHeightRatio when labels are enabled.
		 */
		private float textHeightRatio = 0.4f;

		public Builder(final View view) {
			this.view = view;
		}

		public Builder enableLabels() {
			showLabels = true;
			return this;
		}

		public Builder setNormalDrawable(final Drawable drawable) {
			normalDrawable = drawable;
			return this;
		}

		public Builder setShimmerDrawable(final Drawable colorDrawable) {
			shimmerDrawable = colorDrawable;
			return this;
		}

		public ColorChooser build() {
			return new ColorChooser(this);
		}
	}

	/**
	 * The color fields must be assigned before createSwatches runs, because createSwatch reads
	 * textFillColor and textStrokeColor from this instance rather than from the builder.
	 */
	private ColorChooser(final Builder builder) {
		parent = builder.view;
		textFillColor = builder.textFillColor;
		textStrokeColor = builder.textStrokeColor;
		normalDrawable = builder.normalDrawable;
		shimmerDrawable = builder.shimmerDrawable;
		swatches = createSwatches(builder);
	}

	private List<Swatch> createSwatches(final Builder builder) {
		final List<Swatch> swatches = new ArrayList<Swatch>();
		for (int i = 0; i < builder.swatchIds.size(); i++) {
			final int viewId = builder.swatchIds.get(i);
			// Every id must resolve under parent, since Swatch immediately calls findViewById on
			// the view it receives.
			swatches.add(createSwatch(parent.findViewById(viewId), i, builder));
		}
		return Collections.unmodifiableList(swatches);
	}

	private Swatch createSwatch(final View swatchView, final int position, final Builder builder) {
		final Swatch swatch = new Swatch(swatchView, builder.listener != null
		                                             ? createClickListener(position, builder.listener)
		                                             : null);
		if (builder.showLabels) {
			swatch.setTextFillColor(textFillColor);
			swatch.setTextStrokeColor(textStrokeColor);
			// Labels are 1-based, so position 2 shows "3".
			swatch.setText(String.valueOf(position + 1));
			swatch.setTextHeightRatio(builder.textHeightRatio);
		}
		return swatch;
	}

	private View.OnClickListener createClickListener(final int position, final OnSwatchClickListener callback) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read before clearSelection, which sets every swatch to not
				// activated, so the callback receives the state the view had before the click.
				final boolean activated = v.isActivated();
				clearSelection();
				callback.onSwatchClick(position, activated);
			}
		};
	}

	/**
	 * A null or empty list leaves every swatch as it was. With 5 swatches and 3 colors, swatches
	 * 0–2 are shown and colored and swatches 3–4 are set to GONE. Colors beyond the swatch count
	 * are ignored.
	 */
	public void setColors(final List<CloudAlbumDetailMetadata.Color> colors) {
		if (colors == null || colors.isEmpty()) {
			return;
		}
		for (int i = 0; i < swatches.size(); i++) {
			final Swatch swatch = swatches.get(i);
			if (i < colors.size()) {
				final String rgb = colors.get(i).rgb;
				swatch.show();
				// rgb must be hex digits without a leading '#', for example "A1B2C3" becomes
				// "#A1B2C3". Color.parseColor throws IllegalArgumentException on a malformed
				// value.
				swatch.setColor(Color.parseColor("#" + rgb));
				// A shimmer value above zero selects shimmerDrawable, otherwise normalDrawable is
				// used. Either one stays null unless it was set on the Builder.
				swatch.setTexture(pickDrawable(colors.get(i).shimmer > 0));
			} else {
				swatch.hide();
			}
		}
	}

	private Drawable pickDrawable(final boolean hasShimmer) {
		return hasShimmer ? shimmerDrawable : normalDrawable;
	}

	public void clearSelection() {
		for (final Swatch swatch : swatches) {
			swatch.setActivated(false);
		}
	}

	/**
	 * Resolves its child views once in the constructor. The texture and label views are optional
	 * and their setters skip them when they are absent, while the color view is used without a
	 * check.
	 */
	private static final class Swatch {
		private final View view;
		private final RoundedColorView colorView;
		private final RoundedImageView textureView;
		private final StrokeTextView label;

		public Swatch(final View view, final View.OnClickListener clickCallback) {
			this.view = view;
			if (clickCallback != null) {
				this.view.setOnClickListener(clickCallback);
			}
			colorView = (RoundedColorView) view.findViewById(R.id.colorView);
			textureView = (RoundedImageView) view.findViewById(R.id.textureImageView);
			label = (StrokeTextView) view.findViewById(R.id.strokeText);
		}

		public void setActivated(final boolean selected) {
			view.setActivated(selected);
		}

		public void show() {
			view.setVisibility(View.VISIBLE);
		}

		public void hide() {
			// GONE also frees the swatch's layout space, unlike INVISIBLE.
			view.setVisibility(View.GONE);
		}

		public void setColor(final int color) {
			colorView.setColor(color);
		}

		public void setTexture(final Drawable drawable) {
			if (textureView != null) {
				textureView.setImageDrawable(drawable);
			}
		}

		public void setTextHeightRatio(final float ratio) {
			if (label != null) {
				label.setTextHeightRatio(ratio);
			}
		}

		public void setTextFillColor(final int color) {
			if (label != null) {
				label.setTextFillColor(color);
			}
		}

		public void setTextStrokeColor(final int color) {
			if (label != null) {
				label.setTextStrokeColor(color);
			}
		}

		public void setText(final String text) {
			if (label != null) {
				label.setText(text);
			}
		}
	}
}
