/*
 * Shows a screen that takes a hex color of up to six digits, an optional distance threshold and a
 * makeup feature, then lists the palette entries whose computed distance to that color is within
 * the threshold. onCreate sets the layout, initializes the venus model and wires the views, and
 * onDestroy releases the model. Tapping the execute button, or pressing Done on the threshold
 * field, runs findShadeGroup. findShadeGroup loads the feature's palettes, computes distances off
 * the main thread and hands the kept items to a PaletteAdapter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.pf.common.PfCommon
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.core.VenusModelLoader
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder.PaletteAdapter
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.shadefinder.PaletteData
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ShadeFinderUtils
import w.RoundedColorView

class ShadeGroupFinderActivity : BaseFragmentActivity() {

    /**
     * Each constant supplies its own palette id list, and displayName doubles as the spinner label
     * and the lookup key for fromDisplayName.
     */
    enum class Feature(val displayName: String) {
        LIPSTICK("Lipstick") {
            override fun getShades(): List<String> {
                // The lipstick list is the ids from getPaletteIds followed by
                // getAllLipstickPalettes, concatenated in that order without removing duplicates.
                val featureIds = PanelDataCenter.getPaletteIds(BeautyMode.LIP_STICK, 1)
                val palettes = PanelDataCenter.getAllLipstickPalettes()
                return featureIds + palettes
            }
        },
        FOUNDATION("Foundation") {
            override fun getShades(): List<String> {
                return PanelDataCenter.getPaletteIds(BeautyMode.SKIN_TONER, 1)
            }
        },
        BLUSH("Blush") {
            override fun getShades(): List<String> {
                return PanelDataCenter.getPaletteIds(BeautyMode.BLUSH, 1)
            }
        },
        EYE_SHADOW("Eye shadow") {
            override fun getShades(): List<String> {
                // Queries getPaletteIds with each value from 1 to 5 in turn and concatenates the
                // five results in that order.
                return (1..5).flatMap {
                    PanelDataCenter.getPaletteIds(BeautyMode.EYE_SHADOW, it)
                }
            }
        },
        EYELASHES("Eyelashes") {
            override fun getShades(): List<String> {
                return PanelDataCenter.getPaletteIds(BeautyMode.EYE_LASHES, 1)
            }
        },
        EYELINER("Eyeliner") {
            override fun getShades(): List<String> {
                return PanelDataCenter.getPaletteIds(BeautyMode.EYE_LINES, 1)
            }
        },
        HAIR_COLOR("Hair color") {
            override fun getShades(): List<String> {
                // Same pattern as EYE_SHADOW, but only for the values 1 and 2.
                return (1..2).flatMap {
                    PanelDataCenter.getPaletteIds(BeautyMode.HAIR_DYE, it)
                }
            }
        };

        abstract fun getShades(): List<String>

        companion object {
            // Matches by exact, case-sensitive label and throws if nothing matches. Spinner
            // entries are built from these same labels, so a spinner selection always resolves.
            fun fromDisplayName(displayName: String): Feature {
                return Feature.values().firstOrNull { it ->
                    it.displayName == displayName
                } ?: throw IllegalArgumentException(
                    "No enum constant for display name=$displayName."
                )
            }
        }
    }

    private val venus by lazy {
        VenusModelLoader.getVenus()
    }

    /**
     * The view properties are lazy and use !!, so none may be read before setContentView in
     * onCreate. An earlier read would find no view and throw.
     */
    private val colorCodeEditText by lazy {
        findViewById<EditText>(R.id.colorCodeEditText)!!
    }

    private val hexColorView by lazy {
        findViewById<RoundedColorView>(R.id.hexColorView)!!
    }

    private val distanceThresholdEditText by lazy {
        findViewById<EditText>(R.id.distanceThresholdEditText)!!
    }

    private val featureSpinner by lazy {
        findViewById<Spinner>(R.id.featureSpinner)!!
    }

    private val executeButton by lazy {
        findViewById<Button>(R.id.executeButton)!!
    }

    private val resultTextView by lazy {
        findViewById<TextView>(R.id.resultTextView)!!
    }

    private val paletteRecyclerView by lazy {
        findViewById<RecyclerView>(R.id.paletteRecyclerView)!!
    }

    private val backButton by lazy {
        findViewById<ImageView>(R.id.backButton)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shade_group_finder)
        // Paired with releaseLiveVenus2 in onDestroy.
        venus.initLiveVenus2()

        val hexKeyListener = HexKeyListener()
        colorCodeEditText.apply {
            // HexKeyListener is also an InputFilter, so non-hex characters are dropped from pasted
            // text as well as typed keys. The length cap keeps the parsed value within 0xFFFFFF.
            filters = arrayOf(
                hexKeyListener,
                InputFilter.LengthFilter(6)
            )
            keyListener = hexKeyListener
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // For example, "1a2b3c" parses to 0x1A2B3C, and the OR gives 0xFF1A2B3C. Empty
                // text does not parse, so the swatch falls back to Color.BLACK.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Parsed RGB value shown fully opaque
                    val color = s
                        ?.toString()
                        ?.toIntOrNull(16)
                        ?.or(0xFF000000.toInt())
                        ?: Color.BLACK
                    hexColorView.setColor(color)
                }
            })
        }
        // Gives the swatch its initial color, because the text watcher only runs once the text
        // changes.
        hexColorView.setColor(Color.BLACK)
        // Done hides the keyboard and starts a search, and returning true consumes the action. Any
        // other action returns false so the default handling still runs.
        distanceThresholdEditText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val inputMethodManager = PfCommon.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
                executeButton.performClick()
                true
            } else
                false
        }

        // The spinner lists the features in enum declaration order.
        val spinnerData = Feature.values().map { it.displayName }.toTypedArray()
        val arrayAdapter = ArrayAdapter(this, R.layout.item_spinner_shade_group_finder, spinnerData)
        featureSpinner.adapter = arrayAdapter

        executeButton.setOnClickListener {
            // Moves focus away from the input fields before the search starts.
            paletteRecyclerView.requestFocus()
            findShadeGroup()
        }
        // Added once here because each call to addItemDecoration adds another decoration.
        paletteRecyclerView.addItemDecoration(PaletteAdapter.DividerDecoration())

        backButton.setOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun findShadeGroup() {
        // The session is closed in doFinally, on success, error or dispose of this
        // subscription.
        val session = openDefaultSession()
        // Clears the previous result and list so that stale data is not shown while the new query
        // runs.
        resultTextView.text = ""
        paletteRecyclerView.adapter = null

        // Empty or unparsable text falls back to Color.BLACK.
        val screenColor = colorCodeEditText.text.toString().toIntOrNull(16)
            ?: Color.BLACK
        // An empty or non-numeric threshold becomes Float.MAX_VALUE, so every finite distance
        // passes the filter. With "10", a distance of exactly 10.0 is kept because the comparison
        // is inclusive.
        val distanceThreshold = distanceThresholdEditText.text
            .toString()
            .toFloatOrNull()
            ?: Float.MAX_VALUE
        // Runs on the main thread, outside the Single, so a failure here is thrown directly and
        // does not reach the error callback.
        val feature = Feature.Companion.fromDisplayName(featureSpinner.selectedItem as String)
        // Palette ids are looked up and loaded on the io scheduler, and flattening and distance
        // calculation run on the computation scheduler. Only the final list is delivered on the
        // main thread, where the views are updated.
        val disposable = Single.fromCallable {
            feature.getShades()
                .map { PanelDataCenter.getPalette(it) }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .map { ShadeFinderUtils.flattenPalettes(it) }
            .map { ShadeFinderUtils.calculateDistances(screenColor, it) }
            // Filter by distance and map to adapter item data
            .flattenAsObservable<PaletteData> { it }
            .filter { it.distance <= distanceThreshold }
            .map { PaletteAdapter.PaletteItem(it.palette, it.index, it.distance) }
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { session.close() }
            .subscribe({ items ->
                if (items.isNotEmpty()) {
                    // The result text shows how many entries passed the threshold.
                    resultTextView.text = items.size.toString()
                    paletteRecyclerView.adapter = PaletteAdapter(this, items)
                } else {
                    resultTextView.text = "No data."
                }
            }, { e: Throwable? ->
                resultTextView.text = "Get data failed."
                // Any error raised inside the chain ends up here, and the session is still closed
                // by doFinally.
                Log.e("ShadeGroupFinderActivity", "Get data failed.", e)
            })

        // Registered with the base activity rather than kept in a field.
        addDisposable(disposable)
    }

    override fun onDestroy() {
        // Releases the model before the base class finishes destroying the activity.
        venus.releaseLiveVenus2()
        super.onDestroy()
    }

    /**
     * Accepts only hexadecimal digits in either case, and asks for a plain text keyboard without
     * suggestions.
     */
    class HexKeyListener : NumberKeyListener() {
        override fun getAcceptedChars(): CharArray {
            return "0123456789abcdefABCDEF".toCharArray()
        }

        override fun getInputType(): Int {
            return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
        }
    }
}
