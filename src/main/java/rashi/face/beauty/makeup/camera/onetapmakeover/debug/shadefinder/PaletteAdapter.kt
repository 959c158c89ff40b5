/*
 * Shows shade-finder palette matches in a RecyclerView. Each PaletteItem names a palette, an index
 * into its colors and a distance. PaletteAdapter binds it into a PaletteViewHolder made by its
 * single ViewHolderFactory. Binding looks up the indexed color, paints an opaque swatch, prints
 * the color as hex and decimal RGB, shows the distance to one decimal and makes the row copy the
 * palette GUID when clicked. DividerDecoration is a separate item decoration that reserves space
 * for a thin band under rows and paints it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pf.common.utility.DisplayUtils
import com.pf.ymk.model.YMKPrimitiveData
import com.pf.ymk.model.YMKPrimitiveData.ColorDescriptor
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter
import w.RoundedColorView

internal class PaletteAdapter(activity: Activity, items: List<PaletteItem>) : BaseRecyclerAdapter<PaletteAdapter.PaletteItem, PaletteAdapter.PaletteViewHolder>(activity, listOf(ViewHolderFactory()), items) {

    override fun onBindViewHolder(holder: PaletteViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val item = getItem(position)
        holder.paletteIdTextView.text = item.palette.guid

        // This throws if index is outside the palette's color list. The color is a packed int, and
        // Color.red, green and blue pull its channels out below.
        val rgba = PanelDataCenter.getPaletteColors<YMKPrimitiveData.Color>(item.palette)[item.index].color
        // ORing with 0xFF000000 forces full alpha so the swatch is always opaque; for example,
        // 0x00FF8800 becomes 0xFFFF8800.
        holder.colorView.setColor(-0x1000000 or rgba)
        // The three channels are printed twice: first as two-digit hex, then as decimal padded to
        // width 3 by reusing arguments 1 to 3, so 255, 136, 0 gives #FF8800 (255,136,  0).
        holder.paletteHexTextView.text = String.format("#%02X%02X%02X (%1\$3d,%2\$3d,%3\$3d)", Color.red(rgba), Color.green(rgba), Color.blue(rgba))
        holder.colorIndexTextView.text = item.index.toString()
        holder.distanceTextView.text = PaletteViewHolder.format.format(item.distance)

        // Copies the palette GUID to the clipboard
        holder.itemView.setOnClickListener {
            // The listener captures the item from this bind, so each rebind replaces it. The GUID
            // serves as both the clip label and the clip text.
            val plain = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val c = item.palette.guid
            plain.setPrimaryClip(ClipData.newPlainText(c, c))
        }
    }

    internal class PaletteViewHolder(itemView: View) : SelectableAdapter.SelectableViewHolder(itemView) {

        /**
         * The !! makes a layout that lacks any of these ids fail when the holder is created rather
         * than later at bind time.
         */
        val paletteIdTextView: TextView = itemView.findViewById<TextView>(R.id.paletteIdTextView)!!
        val colorView: RoundedColorView = itemView.findViewById<RoundedColorView>(R.id.paletteColorView)!!
        val paletteHexTextView: TextView = itemView.findViewById<TextView>(R.id.paletteHexTextView)!!
        val colorIndexTextView: TextView = itemView.findViewById<TextView>(R.id.colorIndexTextView)!!
        val distanceTextView: TextView = itemView.findViewById<TextView>(R.id.distanceTextView)!!

        companion object {
            /**
             * All holders share this format. The US symbols keep a dot as the decimal separator
             * whatever the device locale, so 12.34 shows as 12.3.
             */
            val format = DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US))
        }
    }

    internal class DividerDecoration : RecyclerView.ItemDecoration() {

        private val dividerHeight = DisplayUtils.getDimensionPixelSize(R.dimen.t1dp)
        private val paint: Paint = Paint()

        init {
            paint.color = DisplayUtils.getColor(R.color.main_top_divider_line_color)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The halving uses integer division: a 3px divider reserves 1px under every row, which
            // is the same band height that onDraw paints.
            val height = dividerHeight / 2
            outRect.bottom = height
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            val paddingLeft = parent.paddingLeft
            val paddingRight = parent.width - parent.paddingRight

            // This loop runs at most once, for child index 0 only, and is skipped when no child is
            // attached.
            for (i in 0 until Math.min(childCount, 1)) {
                val child = parent.getChildAt(i)
                c.drawRect(paddingLeft.toFloat(), (child.top + dividerHeight / 2).toFloat(), paddingRight.toFloat(), child.top.toFloat(), paint)
            }

            // This paints a band dividerHeight/2 tall just below each attached child, inside the
            // offset reserved by getItemOffsets. The range is empty when childCount is 0.
            for (i in 0..childCount - 1) {
                val child = parent.getChildAt(i)
                c.drawRect(paddingLeft.toFloat(), child.bottom.toFloat(), paddingRight.toFloat(), (child.bottom + dividerHeight / 2).toFloat(), paint)
            }
        }
    }

    /**
     * onBindViewHolder uses index to select a color from the palette's color list. distance is
     * only displayed, rounded to one decimal.
     */
    internal class PaletteItem(val palette: ColorDescriptor, val index: Int, val distance: Float) : BaseRecyclerAdapter.ListItem

    private class ViewHolderFactory : SelectableAdapter.ViewHolderFactory<PaletteViewHolder> {

        override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PaletteViewHolder {
            // The inflater argument is not used. attachToRoot is false so that the RecyclerView
            // adds the view itself.
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_shade_group_finder_palette, parent, false)
            return PaletteViewHolder(itemView)
        }
    }
}
