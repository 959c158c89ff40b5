package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Function;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Consumer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxConverters;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.compare.ComparePreviewView;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

import ui.dialogs.AlertDialog;

/**
 * The private constructor limits subclasses to the ones nested in this class: the no-op EMPTY
 * instance and ColorPickerImpl.
 */
public abstract class ColorPickerUnit {
  /**
   * Decides which instance the factories return: it is read on each call, so a factory called
   * after the downloader changes state can give a different kind of instance.
   */
  public static boolean isEnabled() {
    return SkuDownloader.ColorPickerSkuDownloader.isActive();
  }

  /**
   * Never returns null: when the picker is disabled, callers get the shared EMPTY instance, whose
   * setters do nothing and whose getters return empty or zero values.
   */
  public static ColorPickerUnit create(final EditingSessionPanel panel, ColorPickerController presenter) {
    return isEnabled() ? new ColorPickerImpl(panel, presenter) : EMPTY;
  }

  /**
   * Works the same as the panel overload, but the real instance is bound to the live fragment's
   * host, which has no mode-index callback.
   */
  public static ColorPickerUnit create(final LiveBaseFragment fragment, ColorPickerController presenter) {
    return isEnabled() ? new ColorPickerImpl(fragment, presenter) : EMPTY;
  }

  private ColorPickerUnit(){
  }

  /** Whether the picker's colours stand for the panel's item (a panel turns it off for "none"). */
  private boolean active;

  /**
   * Only stores the flag; nothing else in this class reads it apart from isActive, so its effect
   * depends entirely on callers.
   */
  public void setActive(final boolean active){
    this.active = active;
  }

  public boolean isActive(){
    return active;
  }
  /**
   * Immutable result of parseLaunchParams; the package-private constructor means only this package
   * builds it, and fields that do not apply in a given mode are set to empty strings rather than
   * null.
   */
  public static final class LaunchParams{
    private final String skuId;
    private final String paletteId;
    private final String patternId;
    private final BeautyMode mode;
    private final String subPaletteIndex;
    private final String skuSetId;

    LaunchParams(final String skuId, final String paletteId, final String patternId, final BeautyMode mode, final String subPaletteIndex, final String skuSetId){
      this.skuId=skuId;
      this.paletteId=paletteId;
      this.patternId=patternId;
      this.mode=mode;
      this.subPaletteIndex=subPaletteIndex;
      this.skuSetId=skuSetId;
    }

    public String getSkuId(){
      return skuId;
    }

    public String getPaletteId(){
      return paletteId;
    }

    public String getPatternId(){
      return patternId;
    }

    public BeautyMode getMode(){
      return mode;
    }

    public String getSubPaletteIndex(){
      return subPaletteIndex;
    }

    public String getSkuSetId(){
      return skuSetId;
    }
  }

  /**
   * SKU-set mode is on exactly when the downloader's excluded-SKU collection is non-empty. It is
   * checked again on every call, so the constructor, setColors, setSkuId and the upload dialog
   * each see the current config.
   */
  public static boolean isSkuSetMode(){
    return !CollectionUtils.isEmpty(SkuDownloader.ColorPickerSkuDownloader.getExcludedSkus());
  }

  /**
   * Does nothing when the activity fails the hang-up filter; the negative button has a null
   * listener, so it only dismisses the dialog.
   */
  public static void showLeaveDialog(final BaseFragmentActivity activity){
    if(!HangupFilters.forActivity(activity).pass()){
      return;
    }

    new AlertDialog.StyledBuilder(Objects.requireNonNull(activity)).applyConfirmStyle().setNegativeButton(R.string.confirm_no_thanks, null)
        .setPositiveButton(R.string.confirm_leave, (dialog, which) -> onLeaveConfirmed(activity, dialog, which))
        .setMessageRes(R.string.confirm_leave_page_description).show();
  }

  /**
   * A busy session is opened before the work starts and closed in doFinally, so it ends on both
   * success and error. Errors only go to LogErrorConsumer and leave the activity running.
   */
  private static void onLeaveConfirmed(final BaseFragmentActivity activity, DialogInterface dialogInterface, int ignore){
    final BusySession busySession = activity.openDefaultSession();
    // Single.defer postpones prepareFetch until subscription, so both clearConfig and the network
    // fetch run on the io scheduler rather than on the caller's thread.
    final Single<String> logFetchObservable = Single.defer((Callable) (Callable<SingleSource>) () -> prepareFetch())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(busySession::close);
    logFetchObservable.subscribe((Consumer<String>) r -> onLeaveSuccess(activity, r), LogErrorConsumer.INSTANCE);
  }
  private static SingleSource prepareFetch() throws Exception{
    // Clears the cached picker config before fetching it again, so the restarted activity starts
    // from freshly fetched settings.
    SkuDownloader.ColorPickerSkuDownloader.clearConfig();
    return RxConverters.toSingle(YMKNetworkAPI.fetchConfig(), CallingThread.ANY);
  }
  private static void onLeaveSuccess(final BaseFragmentActivity activity, String ignore) throws Exception{
    // The fetched string is not used; reaching this point only signals that the fetch finished,
    // after which the activity is restarted.
    ActivityHelper.restart(activity);
  }

  /**
   * Parse launchParams from deep link bundle.
   * @param activity activity
   * @return the launch params, or null when the intent does not carry valid ones
   */
  public static LaunchParams parseLaunchParams(Activity activity){
    // A filtered-out activity yields null, the same as an intent without valid parameters.
    if(!HangupFilters.forActivity(activity).pass()){
      return null;
    }
    if(activity.getIntent()!=null){
      Intent intent = activity.getIntent();
      String skuId = intent.getStringExtra("COLOR_PICKER_SKU_ID");
      String skuType = intent.getStringExtra("COLOR_PICKER_SKU_TYPE");
      String paletteId = intent.getStringExtra("COLOR_PICKER_PALETTE_ID");
      String patternId = intent.getStringExtra("COLOR_PICKER_PATTERN_ID");
      String subPaletteIndex = intent.getStringExtra("COLOR_PICKER_SUB_PALETTE_INDEX");
      String skuSetId = intent.getStringExtra("COLOR_PICKER_SKU_SET_ID");
      // The mode comes from the deep-link type extra, which may be absent; the pattern branch
      // below rejects BeautyMode.UNDEFINED explicitly.
      BeautyMode mode = BeautyMode.valueOfDeepLinkType(skuType);

      // In SKU-set mode only the set id matters: for example, an intent carrying only a set id of
      // "s1" gives LaunchParams("", "", "", mode, "", "s1"), and a missing set id gives null even
      // if SKU extras are present.
      if(isSkuSetMode()){
        if(TextUtils.isEmpty(skuSetId) == false){
          return new LaunchParams("", "", "", mode, "", skuSetId);
        }
      }else{
        // Patternless modes need only a SKU id and a palette id; the pattern id and sub-palette
        // index are passed through as read, possibly null.
        if(SkuTemplateUtils.isPatternless(mode)){
          if(TextUtils.isEmpty(skuId) == false && TextUtils.isEmpty(paletteId) == false){
            return new LaunchParams(skuId, paletteId, patternId, mode, subPaletteIndex, "");
          }
        }else{
          // Modes that use patterns need all three ids plus a defined mode; a missing pattern id
          // here falls through to null.
          if(TextUtils.isEmpty(skuId) == false && TextUtils.isEmpty(paletteId) == false && TextUtils.isEmpty(patternId) == false && mode != BeautyMode.UNDEFINED){
            return new LaunchParams(skuId, paletteId, patternId, mode, subPaletteIndex, "");
          }
        }
      }
    }
    // Reached when the intent is null or any required extra for the chosen branch is empty.
    return null;
  }

  /**
   * The working implementation returns fresh copies, so callers may change the returned list
   * without affecting picker state.
   */
  public abstract List<YMKPrimitiveData.ColorData> getSelectedColors();

  public abstract void setPaletteIndex(int index);

  public abstract void setBrowValues(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation);

  /** Shows the 3D brow controls of the adjuster while a 3D brow pattern is active. */
  public abstract void setThreeDMode(final boolean active);

  public abstract void setColors(final Iterable<YMKPrimitiveData.ColorData> colors);

  /**
   * Maps a console name string to an environment constant.
   */
  public enum ConsoleEnv{
    PRODUCTION("production"), DEMO("demo"), NONE("");
    ConsoleEnv(final String name){
      this.name = name;
    }
    final String name;

    /**
     * Unknown names and null both fall back to NONE, because equals(null) is false for every
     * constant; the empty string matches NONE directly.
     */
    public static ConsoleEnv fromName(final String name){
      for(final ConsoleEnv env : values()){
        if(env.name.equals(name)){
          return env;
        }
      }
      return NONE;
    }
  }

  public abstract void setSkuId(final String skuId);

  public abstract void setAdjusterPalette(final List<ColorPickerAdjuster.ColorPattern> patterns, final int index);

  public abstract void setMakeupParams(final PatternRecord.MakeupParams params);

  public abstract void setMakeupState(final MakeupState state);

  public abstract void setEnabledState(final boolean flag);

  public abstract void setSeekBars(SeekBarUnit ... seekBars);

  /**
   * The working implementation returns the selected swatch index, which is -1 when nothing is
   * selected; the no-op instance returns 0.
   */
  public abstract int getPaletteIndex();

  public abstract void setEditButtonVisible(boolean flag);

  public abstract void setAdjusterEnabled(final boolean visible);

  /**
   * Returns whether a color change is pending and clears the pending flag.
   * @return the pending flag before it was cleared
   */
  public abstract boolean consumePendingFlag();

  public abstract boolean isButtonPressed();

  public abstract void showPhotoButton();

  public abstract MakeupState getEditData();

  /**
   * Carries state from showCompare to hideCompare: the colours in effect before comparing, the
   * compare fragment, the bitmap it received, and the pending bitmap subscription. Starting from
   * an already-disposed Disposable lets hideCompare dispose it without a null check.
   */
  public static class EditCompareHandler{
    private final EditingSessionPanel panel;
    private ComparePreviewView compareFragment;
    private Disposable disposable = Disposables.disposed();
    private List<YMKPrimitiveData.ColorData> savedColors;
    private Bitmap compareBitmap;

    public EditCompareHandler(final EditingSessionPanel panel){
      this.panel = panel;
    }

    /**
     * Shows the compare view using the colors of the original makeup item.
     */
    public void showCompare(final ColorPickerUnit presenter, final MakeupState oriDataEditCenter){
      final FragmentManager fragmentManager = panel.getFragmentManager();
      // Looks up the original state's setting for the panel's beauty mode, whose colours are shown
      // while comparing.
      MakeupState.MakeupItem item = oriDataEditCenter != null ? oriDataEditCenter.getSettingFor(panel.getBeautyMode()) : null;
      // Nothing is shown when there is no fragment manager, no original state, or no setting for
      // this mode.
      if(fragmentManager == null || oriDataEditCenter == null || item == null){
        return;
      }

      startCompare(presenter, oriDataEditCenter, fragmentManager, item.getColors());
    }

    /**
     * Shows the compare view using the given colors.
     * @param colors colors to show while comparing
     */
    public void showCompare(final ColorPickerUnit presenter, final MakeupState oriDataEditCenter, final List<YMKPrimitiveData.ColorData> colors){
      final FragmentManager fragmentManager = panel.getFragmentManager();
      // Even with explicit colours, the original state must hold a setting for the panel's mode,
      // because the compare bitmap is built from that state.
      if(fragmentManager == null || oriDataEditCenter == null || oriDataEditCenter.getSettingFor(panel.getBeautyMode()) == null){
        return;
      }

      startCompare(presenter, oriDataEditCenter, fragmentManager, colors);
    }

    private void startCompare(final ColorPickerUnit presenter, final MakeupState oriDataEditCenter, final FragmentManager fragmentManager, final List<YMKPrimitiveData.ColorData> colors){
      // Takes an immutable snapshot of the picker's current colours so that setColors below cannot
      // change what hideCompare will restore.
      savedColors = ImmutableList.copyOf(presenter.getSelectedColors());
      presenter.setColors(colors);
      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      compareFragment = new ComparePreviewView();
      // The compare bitmap is created asynchronously and delivered on the main thread; the
      // returned Disposable lets hideCompare cancel a bitmap that has not arrived yet.
      disposable = RxConverters.toSingle(Stylist.getInstance().createCompareBitmap(true, oriDataEditCenter), CallingThread.ANY)
          .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Bitmap>) b -> onCompareBitmapReady(presenter, b), (Consumer<Throwable>) e -> logCompareError(e));

      transaction.replace(R.id.compareView, compareFragment);
      // commitAllowingStateLoss lets the compare view be shown even after the activity's state has
      // been saved, at the cost of losing that transaction if the state is restored.
      transaction.commitAllowingStateLoss();
    }
    private void onCompareBitmapReady(final ColorPickerUnit presenter, final Bitmap b) throws Exception{
      // The bitmap is used only if the compare button is still held and the fragment still exists;
      // otherwise it is recycled straight away. A kept bitmap is stored so that hideCompare can
      // recycle it later.
      if(presenter.isButtonPressed() && compareFragment != null){
        compareFragment.setBitmap(b);
        compareBitmap = b;
      } else {
        b.recycle();
      }
    }
    private static void logCompareError(final Throwable e) throws Exception{
      Log.e("ColorPickerUnit.EditCompareHandler", "create compare bitmap failed", e);
    }

    /**
     * Removes the compare view and restores the colors saved when it was shown.
     */
    public void hideCompare(final ColorPickerUnit presenter){
      final FragmentManager fragmentManager = panel.getFragmentManager();
      // Without a compare fragment nothing was shown, so there is nothing to restore or remove.
      if(fragmentManager == null || compareFragment == null){
        return;
      }

      // Restores the snapshot taken in startCompare only when it holds colours, then drops it so a
      // second hide cannot restore it again.
      if(!CollectionUtils.isEmpty(savedColors)){
        presenter.setColors(savedColors);
        savedColors = null;
      }

      // Disposing first stops a late bitmap from being attached to a fragment that is about to be
      // removed.
      disposable.dispose();
      if(compareBitmap != null){
        compareBitmap.recycle();
        compareBitmap = null;
      }

      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      compareFragment.release();
      transaction.remove(compareFragment);

      // commit can throw, for example after the state has been saved; the fragment field is
      // cleared only when it succeeds, so a later hideCompare can try the removal again.
      try{
        transaction.commit();
        compareFragment = null;
      }catch (Throwable e){
        Log.e("ColorPickerUnit.EditCompareHandler", "hideCompareView", e);
      }

      // Also clears the compare layout's child views and resets the edit activity's compare state,
      // whether or not the commit above succeeded.
      EditViewActivity activity = panel.getEditActivity();
      if(activity != null){
        final FrameLayout compareLayout = activity.findViewById(R.id.compareView);
        compareLayout.removeAllViews();
        activity.setCompareState(false, true);
      }
    }
  }

  /**
   * Abstracts the owner of the picker; skuId holds the "NO_SKU_ID" placeholder until setSkuId is
   * called and is read by caching, upload and export.
   */
  private static abstract class ColorPickerHost{
    String skuId = "NO_SKU_ID";

    void setSkuId(final String id){
      this.skuId = id;
    }

    String getSkuId(){
      return skuId;
    }

    abstract BusySession getSession();

    abstract void onModeIndexChanged(int index);

    abstract void addDisposable(final Disposable disposable);

    abstract Fragment getFragment();
  }

  /**
   * Host for the editing panel: sessions and disposables come from the panel, and mode-index
   * changes update the edit activity.
   */
  private static class PanelHost extends ColorPickerHost{
    EditingSessionPanel panel;

    PanelHost(final EditingSessionPanel panel){
      this.panel = panel;
    }

    @Override
    BusySession getSession(){ return panel.openBusySession(); }

    @Override
    Fragment getFragment(){ return panel; }

    @Override
    void onModeIndexChanged(int index){
      updateEditActivity(index);
    }

    @Override
    void addDisposable(final Disposable d){
      panel.addDisposable(d);
    }

    /**
     * Index 0, sent by showPicker, puts the activity in colour-picker mode and hides the bottom
     * bar. Any other index, such as the 8 sent by hidePicker, leaves that mode and shows the bar
     * again.
     */
    void updateEditActivity(int index){
        EditViewActivity activity = panel.getEditActivity();
        activity.setColorPickerMode(index == 0);
        if(index != 0){
          activity.showBottomBar();
        }else {
          activity.setBottomBarVisibility(View.GONE);
        }
    }
  }

  /**
   * Host for live makeup: busy sessions come from the fragment's support unit, and mode-index
   * changes are ignored.
   */
  private static class LiveMakeupHost extends ColorPickerHost{
    LiveBaseFragment fragment;

    LiveMakeupHost(LiveBaseFragment fragment){
      this.fragment = fragment;
    }

    @Override
    BusySession getSession(){ return fragment.getSupportUnit(); }

    @Override
    Fragment getFragment(){ return fragment; }

    @Override
    void onModeIndexChanged(int index){}

    @Override
    void addDisposable(final Disposable d){
      fragment.addDisposable(d);
    }
  }

  /**
   * No-op instance shared by both factories when the picker is disabled; every setter is empty,
   * and the getters return an empty list, 0, false or null.
   */
  private static final ColorPickerUnit EMPTY = new ColorPickerUnit(){
    @Override
    public List<YMKPrimitiveData.ColorData> getSelectedColors(){
      return Collections.emptyList();
    }

    @Override
    public void setPaletteIndex(int index){

    }

    @Override
    public void setBrowValues(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation){

    }

    @Override
    public void setThreeDMode(final boolean active){

    }

    @Override
    public void setColors(final Iterable<YMKPrimitiveData.ColorData> colors){

    }

    @Override
    public void setSkuId(final String skuId){

    }

    @Override
    public void setAdjusterPalette(final List<ColorPickerAdjuster.ColorPattern> patterns, final int index){

    }

    @Override
    public void setMakeupParams(final PatternRecord.MakeupParams params){

    }

    @Override
    public void setMakeupState(final MakeupState dataEditCenter){

    }

    @Override
    public void setEnabledState(final boolean flag){

    }

    @Override
    public void setSeekBars(final SeekBarUnit ... seekBars){

    }

    @Override
    public int getPaletteIndex(){
      return 0;
    }

    @Override
    public void setEditButtonVisible(final boolean flag){

    }

    @Override
    public void setAdjusterEnabled(final boolean visible){

    }

    @Override
    public boolean consumePendingFlag(){
      return false;
    }

    @Override
    public boolean isButtonPressed(){
      return false;
    }

    @Override
    public void showPhotoButton(){

    }

    @Override
    public MakeupState getEditData(){
      return null;
    }
  };

  /**
   * Keeps the picker's working colours and the selected index, where -1 means no selection.
   * Colours are copied on the way in and on the way out, so outside lists never share ColorData
   * objects with this state.
   */
  public static final class ColorPickerState{
    private int selectedIndex = -1;
    private final List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();

    private ColorPickerState(){
    }

    /**
     * Clears first and then copies each entry, so the list ends up with exactly as many entries as
     * the argument provides.
     */
    private void replaceColors(final Iterable<YMKPrimitiveData.ColorData> colors){
      this.colors.clear();
      for(final YMKPrimitiveData.ColorData color : colors){
        this.colors.add(new YMKPrimitiveData.ColorData(color));
      }
    }

    private void setSelected(final int index){
      this.selectedIndex = index;
    }

    private int getSelected(){
      return selectedIndex;
    }

    public List<YMKPrimitiveData.ColorData> copyColors(){
      List<YMKPrimitiveData.ColorData> result = new ArrayList<>();
      for(final YMKPrimitiveData.ColorData datum : colors){
        result.add(new YMKPrimitiveData.ColorData(datum));
      }
      return result;
    }

    /**
     * Rebuilds the list with only the selected entry changed. The first argument goes to the
     * ColorData copy constructor together with that entry, and the second becomes its intensity.
     * For example, with three colours and selection 1, entries 0 and 2 are copied unchanged; with
     * selection -1, every entry is copied unchanged.
     */
    private void applyToSelected(int index, int paletteIndex){
      Collection<YMKPrimitiveData.ColorData> outColors = new ArrayList<>();
      for(int i = 0;i < colors.size();i++){
        YMKPrimitiveData.ColorData outColor = colors.get(i);
        if(selectedIndex == i){
          outColor = new YMKPrimitiveData.ColorData(outColor, index);
          outColor.setIntensity(paletteIndex);
        }
        outColors.add(new YMKPrimitiveData.ColorData(outColor));
      }
      replaceColors(outColors);
    }

    /**
     * Unlike applyToSelected, this changes the selected ColorData object in place, turning on its
     * shimmer flag and setting the value, before copying every entry into the new list.
     */
    private void setSelectedValue(int value){
      Collection<YMKPrimitiveData.ColorData> outColors = new ArrayList<>();
      for(int i = 0;i < colors.size();i++){
        YMKPrimitiveData.ColorData outColor = colors.get(i);
        if(selectedIndex == i){
          outColor.setHasShimmer(true);
          outColor.setShimmer(value);
        }
        outColors.add(new YMKPrimitiveData.ColorData(outColor));
      }
      replaceColors(outColors);
    }

    /**
     * Requires a valid selection: with the index at -1 or past the end, List.get throws
     * IndexOutOfBoundsException.
     */
    private YMKPrimitiveData.ColorData getSelectedColor(){
      return colors.get(selectedIndex);
    }

    /**
     * Returns the selected colour's intensity and has the same valid-selection precondition as
     * getSelectedColor.
     */
    private int getSelectedPaletteIndex() {
      return getSelectedColor().getIntensity();
    }
  }

  /**
   * Working picker bound to one host and one beauty mode; the beauty mode decides whether
   * eye-shadow shimmer controls are shown and applied.
   */
  private static class ColorPickerImpl extends ColorPickerUnit{
    private final ColorPickerHost host;
    private final BeautyMode mode;
    private final ViewGroup container;
    private final View pickerView;
    final ColorPickerController presenter;
    private final ColorPickerState state = new ColorPickerState();
    private ColorPickerRow colorPicker;
    private ColorPickerAdjuster adjuster;
    private View closeButton;
    private View cameraButton;
    private View compareButton;
    private View resetButton;
    private View photoButton;

    /**
     * Set by applyColorsAsync and read and reset by consumePendingFlag.
     */
    private boolean pending;
    private SeekBarUnit[] seekBars;
    TextView adjustButton;
    View uploadButton;
    View editButton;

    /**
     * Keyed by view identity, so the child visibilities recorded by showPicker are restored to the
     * same view objects by hidePicker.
     */
    private final Map<View, Integer> savedVisibilities = new IdentityHashMap<>();

    /**
     * The host fragment's view must already exist, because requireNonNull throws on a null
     * container. When the activity fails the hang-up filter, the constructor returns with no
     * listeners bound, no adjuster created and no swatch row.
     */
    private ColorPickerImpl(final ColorPickerHost host, final BeautyMode mode, final ColorPickerController presenter){
      this.container = (ViewGroup) host.getFragment().getView();
      this.pickerView = Objects.requireNonNull(container).findViewById(R.id.color_picker_unit);
      this.host = host;
      this.mode = mode;
      this.presenter = presenter;
      Activity activity = host.getFragment().getActivity();

      if(!HangupFilters.forActivity(activity).pass()){
        return;
      }
      // The overlay consumes every touch so that gestures do not reach the editing views beneath
      // it.
      pickerView.setOnTouchListener(ColorPickerImpl::consumeTouch);
      bindViews(activity);
      // The swatch row is built only outside SKU-set mode, starting with no selection; in SKU-set
      // mode only the tabs are hidden.
      if(!isSkuSetMode()){
        initColorPicker();
        clearPaletteSelection();
      }else {
        hideBasicAdvancedTabs();
      }
    }

    private ColorPickerImpl(final EditingSessionPanel panel, final ColorPickerController presenter){
      this(new PanelHost(panel), panel.getBeautyMode(), presenter);
      // Only the panel host sets up PhotoChooser, and it does so after the delegated constructor
      // has bound the views.
      PhotoChooser.init(host.getFragment().getActivity(), pickerView);
    }

    private ColorPickerImpl(final LiveBaseFragment fragment, final ColorPickerController presenter){
      this(new LiveMakeupHost(fragment), fragment.getBeautyMode(), presenter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(final Activity activity){
      // Which entry button opens the picker depends on the ignore-status flag: either the adjust
      // and upload buttons, or the edit button, which starts disabled until setEnabledState(true).
      // The other buttons stay null, which is why later code checks them for null.
      View.OnClickListener cameraButtonListener = (v) -> showPicker(v);
      if(SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()){
        adjustButton = container.findViewById(R.id.editingNewColorPickerAdjustButton);
        uploadButton = container.findViewById(R.id.editingNewColorPickerUploadButton);

        adjustButton.setText(isSkuSetMode() ? R.string.brand_sku_color_picker_adjust_sku_set : R.string.brand_sku_color_picker_adjust);
        adjustButton.setOnClickListener(cameraButtonListener);
        uploadButton.setOnClickListener((v) -> onUploadClick(v));
      }else{
        editButton = container.findViewById(R.id.editingColorPickerButton);
        editButton.setEnabled(false);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(cameraButtonListener);
      }

      closeButton = pickerView.findViewById(R.id.picker_close_btn);
      cameraButton = pickerView.findViewById(R.id.picker_camera_btn);
      compareButton = pickerView.findViewById(R.id.picker_compare_btn);
      resetButton = pickerView.findViewById(R.id.picker_reset_btn);
      photoButton = pickerView.findViewById(R.id.picker_photo_btn);

      adjuster = new ColorPickerAdjuster(activity);
      // While the user drags, onRgbChanged only updates local state and the swatch row; the
      // presenter receives the colours only when the drag ends.
      adjuster.setRgbListener(new ColorPickerAdjuster.RgbListener(){
        @Override
        public void onRgbChanged(final double r, final double g, final double b, final double alpha){
          ColorPickerImpl.this.onAdjusterColorChanged(r, g, b, alpha);
        }

        @Override
        public void onRgbTrackEnd(){
          applyColorsAsync(state.copyColors());
        }
      });
      // Each of these adjuster listeners opens a busy session, calls applyPending, asks the
      // presenter for a palette and then pushes a copy of the current colours.
      adjuster.setPatternListener((pi)->onPatternChange(pi));
      adjuster.setShimmerListener(this::updateShimmerValues);
      adjuster.setBrowListener(this::update3dBrowValues);

      closeButton.setOnClickListener(this::hidePicker);
      cameraButton.setOnClickListener(this::onCameraClick);
      photoButton.setOnClickListener(this::onPhotoClick);

      compareButton.setOnTouchListener(this::onCompareTouch);
      resetButton.setOnClickListener(this::onResetClick);
      // The basic page is shown and its tab marked activated from the start; the two tab handlers
      // keep the activated and enabled flags opposite to each other.
      final View basicTab = pickerView.findViewById(R.id.basic_tab);
      final View advancedTab = pickerView.findViewById(R.id.advanced_tab);
      basicTab.setActivated(true);
      basicTab.setOnClickListener((v) -> onBasicTabClick(basicTab, advancedTab, v));
      advancedTab.setOnClickListener((v) -> onAdvancedTabClick(basicTab, advancedTab, v));
      adjuster.showPage(ColorPickerAdjuster.Page.BASIC);

      // On devices that are not high-end the tab bar is hidden, so the adjuster stays on the basic
      // page.
      if(!rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraFeatures.isHighEndDevice()){
        hideBasicAdvancedTabs();
      }
    }

    // Swallows touches so they do not reach the views behind the picker.
    private static boolean consumeTouch(final View v, final MotionEvent e){
      return true;
    }

    private void showPicker(final View v){
      // The view is treated as having no swatch row both in SKU-set mode and when the row was
      // never built, for example when the constructor returned early.
      final boolean skuSetMode = isSkuSetMode() || colorPicker == null;
      if(!skuSetMode){
        // When no swatch is selected yet, the row is asked to select the first swatch so that the
        // adjuster has a colour to work on.
        if(colorPicker.getSelectedIndex() == ColorPickerRow.noSelection){
          colorPicker.selectItem(0);
        }
      }else{
        // Without a swatch row, its block is hidden and only the adjuster is shown.
        pickerView.findViewById(R.id.color_picker_block).setVisibility(View.GONE);
      }
      pickerView.setVisibility(View.VISIBLE);
      // Index 0 marks colour-picker mode for both the presenter and the host, and the seek bars
      // receive the colour-picker flag.
      presenter.selectColor(0);
      host.onModeIndexChanged(0);
      setSeekBarFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);

      // Only on the panel host, every other child of the container is made INVISIBLE, keeping its
      // layout space, after its visibility is recorded for hidePicker.
      if(host instanceof PanelHost){
        savedVisibilities.clear();
        int childCount = container.getChildCount();
        for(int i = 0;i < childCount;i++){
          View child = container.getChildAt(i);
          if(child != pickerView){
            savedVisibilities.put(child, child.getVisibility());
            child.setVisibility(View.INVISIBLE);
          }
        }
      }
    }

    private void onUploadClick(final View v){
      showUploadDialog();
    }

    /**
     * The busy session is closed in doFinally whether loading succeeds or fails. Registering the
     * subscription with the host lets the host dispose it along with its own work.
     */
    private void onPatternChange(final ColorPickerAdjuster.ColorPattern colorPattern){
      final BusySession busySession = host.getSession();
      applyPending();
      host.addDisposable(presenter.loadPaletteFor(colorPattern)
          .observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(ColorPickerImpl.this::applyPatternFromPalette, ColorPickerImpl::logPatternChangeError));
    }

    private void applyPatternFromPalette() throws Exception{
      applyColorsAsync(state.copyColors());
    }

    private static void logPatternChangeError(Throwable e) throws Exception{
      Log.e("ColorPickerImpl", "[onPatternChange] failed", e);
    }

    /**
     * The seven adjuster values are passed to loadPaletteFromAdjust in the order received; on
     * success the current colours are pushed just as after a pattern change.
     */
    private void updateShimmerValues(final int brow1Value, final int brow1Value1, final int brow2Value, final int tail1Value, final int brow1Value2, final int brow2Value1, final int tail2Value){
      final BusySession busySession = host.getSession();
      applyPending();
      host.addDisposable(presenter.loadPaletteFromAdjust(brow1Value, brow1Value1, brow2Value, tail1Value, brow1Value2, brow2Value1, tail2Value)
          .observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(ColorPickerImpl.this::applyShimmerColors, e -> logShimmerError(e)));
    }
    private static void logShimmerError(Throwable e) throws Exception{
      Log.e("ColorPickerImpl", "[onShimmerValuesUpdate] failed", e);
    }
    private void applyShimmerColors() throws Exception{
      applyColorsAsync(state.copyColors());
    }

    /**
     * The five brow values are passed to loadPaletteFromColors in the same order, and the same
     * busy-session and push steps as the pattern and shimmer handlers follow.
     */
    private void update3dBrowValues(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation){
      Log.e("ssss", "[colorAdjuster listener] arch=" + arch + ", thickness"+ thickness + ", definition=" + definition + ", headLocation=" + headLocation + ", tailLocation=" + tailLocation);
      final BusySession busySession = host.getSession();
      applyPending();
      host.addDisposable(presenter.loadPaletteFromColors(arch, thickness, definition, headLocation, tailLocation)
          .observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(ColorPickerImpl.this::apply3dBrowColors, e -> log3dBrowError(e)));
    }

    private static void log3dBrowError(Throwable e) throws Exception{
      Log.e("ColorPickerImpl", "[on3dBrowValuesUpdate] failed", e);
    }
    private void apply3dBrowColors() throws Exception{
      applyColorsAsync(state.copyColors());
    }

    /**
     * Reverses showPicker: index 8 goes to the presenter and the host, where PanelHost treats any
     * non-zero index as leaving picker mode, and the seek-bar flag is removed.
     */
    private void hidePicker(final View v){
      pickerView.setVisibility(View.GONE);
      presenter.selectColor(8);
      host.onModeIndexChanged(8);
      clearSeekBarFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);

      // Only children recorded by showPicker are restored, so views added while the picker was
      // open keep their current visibility; the map is then emptied for the next opening.
      if(host instanceof PanelHost){
        int childCount = container.getChildCount();
        for(int i = 0;i < childCount;i++){
          View child = container.getChildAt(i);
          Integer visibility = savedVisibilities.get(child);
          if(child != pickerView && visibility != null){
            child.setVisibility(visibility);
          }
        }
        savedVisibilities.clear();
      }
    }

    private void onCameraClick(final View view){
      presenter.onRelease();
    }

    private void onPhotoClick(final View view){
      presenter.onClear();
    }

    /**
     * A press that starts while the button is not already pressed marks the button pressed, calls
     * onCancel and returns true so that the later UP or CANCEL events arrive here. On release,
     * onSave runs before the pressed flag is cleared. EditCompareHandler reads that flag through
     * isButtonPressed to decide whether to keep a late bitmap.
     */
    private boolean onCompareTouch(final View view, final MotionEvent motionEvent){
      int action = motionEvent.getActionMasked();

      switch(action){
        case MotionEvent.ACTION_DOWN:
          if(!isButtonPressed()){
            view.setPressed(true);
            presenter.onCancel();
            return true;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if(isButtonPressed()){
            presenter.onSave();
            view.setPressed(false);
          }
          break;
      }
      return false;
    }

    private void onResetClick(final View view){
      presenter.onApply();
    }

    /**
     * The active tab is disabled so that tapping it again does nothing, and the other tab is
     * re-enabled.
     */
    private void onBasicTabClick(final View basicTab, final View advancedTab, final View view){
      basicTab.setActivated(true);
      basicTab.setEnabled(false);
      advancedTab.setActivated(false);
      advancedTab.setEnabled(true);

      adjuster.showPage(ColorPickerAdjuster.Page.BASIC);
    }

    private void onAdvancedTabClick(final View basicTab, final View advancedTab, final View view){
      basicTab.setActivated(false);
      basicTab.setEnabled(true);
      advancedTab.setActivated(true);
      advancedTab.setEnabled(false);
      adjuster.showPage(ColorPickerAdjuster.Page.ADVANCED);
    }

    @Override
    public MakeupState getEditData(){
      return adjuster != null ? adjuster.getDataEditor() : null;
    }

    private void hideBasicAdvancedTabs(){
      pickerView.findViewById(R.id.basic_tab).setVisibility(View.GONE);
      pickerView.findViewById(R.id.advanced_tab).setVisibility(View.GONE);
      pickerView.findViewById(R.id.basic_advanced_border).setVisibility(View.GONE);
    }

    /**
     * Ignored in SKU-set mode, where there is no swatch row. The range check lets the adjuster
     * load the selected colour only when the current selection still exists among the new colours.
     */
    @Override
    public void setColors(final Iterable<YMKPrimitiveData.ColorData> colors){
      if(!isSkuSetMode()){
        state.replaceColors(colors);
        syncColorPickerColors();
        syncColorPickerNames();
        if(state.getSelected() > -1 && state.getSelected() < state.copyColors().size()){
          applyColorToAdjuster(state.getSelectedColor());
        }
      }
    }

    /**
     * Marks a change as pending and records the SKU in ColorCache. Completable.defer calls
     * prepareColors only at subscription, and setColors on the presenter then runs on the main
     * thread only after it completes. On an error, setColors is skipped and the error is only
     * logged. The list passed in is fixed at call time, so later edits to the state do not change
     * what is sent.
     */
    private void applyColorsAsync(List<YMKPrimitiveData.ColorData> colors){
      setPending(true);
      if(uploadButton != null){
        uploadButton.setEnabled(true);
      }
      ColorCache.getInstance().register(host.getSkuId());
      host.addDisposable(Completable.defer((Callable<CompletableSource>) this::loadPaletteSource)
          .observeOn(AndroidSchedulers.mainThread())
          .andThen(Completable.fromRunnable((Runnable) () -> setPresenterColors(colors)))
          .subscribe(Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE));
    }

    private CompletableSource loadPaletteSource() throws Exception{
      return presenter.prepareColors();
    }

    private void setPresenterColors(final List<YMKPrimitiveData.ColorData> colors){
      presenter.setColors(colors);
    }

    /**
     * Does not touch the pending flag: it re-enables upload when that button exists and tells the
     * presenter via onShow.
     */
    private void applyPending(){
      if(uploadButton != null){
        uploadButton.setEnabled(true);
      }
      presenter.onShow();
    }

    private void setPending(final boolean value){
      pending = value;
    }

    /**
     * Read-and-clear: after one applyColorsAsync, the first call returns true and the next returns
     * false until another change is applied.
     */
    @Override
    public boolean consumePendingFlag(){
      boolean result = pending;
      setPending(false);
      return result;
    }

    @Override
    public List<YMKPrimitiveData.ColorData> getSelectedColors(){
      return state.copyColors();
    }

    /**
     * When the adjust button exists, disabling also closes an open picker by clicking the close
     * button, which runs hidePicker.
     */
    @Override
    public void setEnabledState(final boolean flag){
      if(adjustButton != null){
        adjustButton.setEnabled(flag);
        if(!flag) closeButton.callOnClick();
      }

      if(editButton != null){
        editButton.setEnabled(flag);
      }
    }

    private void initColorPicker(){
      ColorPickerRow.OnColorSelectListener colorSelectListener = this::onColorPickerSelect;
      colorPicker = new ColorPickerRow.Builder(pickerView).setOnSelectListener(colorSelectListener).enableActivation().build();
    }

    /**
     * Tapping the already selected swatch also opens the hex-code dialog. The selection is stored
     * before the adjuster is loaded from it, because getSelectedColor reads the stored index.
     */
    private void onColorPickerSelect(final int selectedIndex, final boolean isSameItem){
      Log.d("ColorPickerImpl", "[initColorPicker] onSelect, index:" + selectedIndex + " , activated:" + isSameItem);
      colorPicker.activateItem(selectedIndex);
      if(isSameItem){
        showColorCodeDialog(host.getFragment().getActivity());
      }
      state.setSelected(selectedIndex);
      applyColorToAdjuster(state.getSelectedColor());
    }

    /**
     * Has no effect in SKU-set mode, where no swatch row exists.
     */
    @Override
    public void setPaletteIndex(int index){
      if(!isSkuSetMode()){
        colorPicker.selectItem(index);
      }
    }

    @Override
    public int getPaletteIndex(){
      return state.getSelected();
    }

    private void clearPaletteSelection(){
      state.setSelected(-1);
    }

    private void syncColorPickerColors(){
      colorPicker.updateColors(state.copyColors());
    }

    private void syncColorPickerNames(){
      colorPicker.updateColorNames(state.copyColors());
    }

    /**
     * Loads RGB and intensity into the adjuster and redraws the current page. For eye shadow, it
     * also shows the shimmer control with the stored value, where a stored value below 0 becomes 0
     * (-1 gives 0, 40 gives 40); other modes hide the shimmer control.
     */
    private void applyColorToAdjuster(YMKPrimitiveData.ColorData colorData){
      adjuster.setRgb(colorData.getRed(), colorData.getGreen(), colorData.getBlue());
      adjuster.setIntensityPickerValue(colorData.getIntensity());
      adjuster.refreshCurrentPage();
      if(mode == BeautyMode.EYE_SHADOW){
        setShadowOptionsVisible(true);

        int value = colorData.getShimmer()> -1?colorData.getShimmer():0;
        adjuster.setShimmerPickerValue(value);
      }else{
        setShadowOptionsVisible(false);
      }
    }

    private void setShadowOptionsVisible(final boolean visible){
      adjuster.setShimmerVisible(visible);
    }

    /**
     * Stores the id on the host, then shows the adjust and upload buttons only if the id is listed
     * for the current mode: excluded SKUs in SKU-set mode, the downloader's SKU ids otherwise.
     * Unlisted ids leave them INVISIBLE. In both modes, upload is enabled only if ColorCache
     * reports the id.
     */
    @Override
    public void setSkuId(final String skuId){
      host.setSkuId(skuId);
      final boolean skuSetMode = isSkuSetMode();
      if(skuSetMode){
        final int visibility = SkuDownloader.ColorPickerSkuDownloader.getExcludedSkus().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
        ViewChain.of(new View[]{adjustButton, uploadButton}).setVisibility(visibility);
        ViewChain.of(new View[]{uploadButton}).setEnabled(ColorCache.getInstance().containsSkuSet(skuId));
      }else{
        final int visibility = SkuDownloader.ColorPickerSkuDownloader.getSkuIds().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
        ViewChain.of(new View[]{adjustButton, uploadButton}).setVisibility(visibility);
        ViewChain.of(new View[]{uploadButton}).setEnabled(ColorCache.getInstance().containsSkuSet(skuId));
      }
    }

    @Override
    public void setAdjusterPalette(final List<ColorPickerAdjuster.ColorPattern> patterns, final int index){
      adjuster.setPatterns(patterns, index);
    }

    @Override
    public void setMakeupParams(final PatternRecord.MakeupParams params){
      adjuster.setShimmerValues(params);
    }

    @Override
    public void setBrowValues(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation){
      adjuster.setBrowValues(arch, thickness, definition, headLocation, tailLocation);
    }

    @Override
    public void setThreeDMode(final boolean active){
      adjuster.setBrowVisible(active);
    }

    @Override
    public void setMakeupState(final MakeupState dataEditCenter){
      this.adjuster.setDataEditCenter(dataEditCenter);
    }

    /**
     * The double channels are truncated to ints and packed as an opaque colour; for example,
     * r=200.7 becomes 200. The truncated alpha is passed as the second argument, which
     * applyToSelected stores as intensity. The presenter is not called here; colours reach it on
     * drag end or through the hex dialog.
     */
    private void onAdjusterColorChanged(final double r, final double g, final double b, final double alpha){
      int color = Color.rgb((int) r, (int) g, (int) b);
      int colorDepth = (int) alpha;
      state.applyToSelected(color, colorDepth);

      // For eye shadow, the adjuster's current shimmer value is written into the selected colour
      // after the colour itself.
      if(mode == BeautyMode.EYE_SHADOW){
        state.setSelectedValue(adjuster.getShimmerPickerValue());
      }
      if(!isSkuSetMode()){
        syncColorPickerColors();
        syncColorPickerNames();
      }
      applyPending();
    }

    /**
     * The compare button's pressed state is the single flag shared by onCompareTouch and
     * EditCompareHandler.
     */
    @Override
    public boolean isButtonPressed(){
      return compareButton.isPressed();
    }

    @Override
    public void setSeekBars(final SeekBarUnit ... seekBars){
      this.seekBars = seekBars;
    }

    /**
     * The photo button takes the camera button's place; the camera button becomes INVISIBLE, so
     * its layout space is kept.
     */
    @Override
    public void showPhotoButton(){
      photoButton.setVisibility(View.VISIBLE);
      cameraButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Despite its name, this toggles the camera button, between VISIBLE and GONE.
     */
    @Override
    public void setEditButtonVisible(final boolean flag){
      int vis = flag?View.VISIBLE:View.GONE;
      cameraButton.setVisibility(vis);
    }

    @Override
    public void setAdjusterEnabled(final boolean visible){
      adjuster.setEnabled(visible);
    }

    /**
     * Skipped when setSeekBars was never called; null entries in the array are ignored.
     */
    private void setSeekBarFlag(final SeekBarUnit.Flag flag){
      if(seekBars != null){
        for(SeekBarUnit seekBar : seekBars){
          if(seekBar != null){
            seekBar.addFlag(flag);
          }
        }
      }
    }

    private void clearSeekBarFlag(final SeekBarUnit.Flag flag){
      if(seekBars != null){
        for(SeekBarUnit seekBar : seekBars){
          if(seekBar != null){
            seekBar.removeFlag(flag);
          }
        }
      }
    }

    /**
     * Requires both the activity and the fragment to pass the hang-up filters. The upload routine
     * is chosen when the dialog is built, from the mode in effect at that moment, and runs only
     * when the user confirms.
     */
    private void showUploadDialog(){
      Fragment fragment = host.getFragment();
      if(!HangupFilters.allOf(HangupFilters.forActivity(fragment.getActivity()), HangupFilters.forFragment(fragment)).pass()){
        return;
      }
      DialogInterface.OnClickListener listener = (dialog, which) -> onUploadDone(dialog, which);
      Runnable runnable = isSkuSetMode() ? () -> uploadSkuSet(fragment, listener) : () -> uploadSku(fragment, listener);
      new AlertDialog.StyledBuilder(Objects.requireNonNull(fragment.getActivity()))
          .setPositiveButton(R.string.dialog_Ok, (d, w) -> runOnConfirm(runnable, d, w))
          .setNegativeButton(R.string.dialog_Cancel, null)
          .setMessageRes(R.string.brand_sku_color_picker_confirm_to_upload).show();
    }

    /**
     * Runs when the user taps OK on the success dialog: upload is disabled and the SKU is removed
     * from ColorCache until applyColorsAsync registers it again.
     */
    private void onUploadDone(final DialogInterface dialog, final int which){
      uploadButton.setEnabled(false);
      ColorCache.getInstance().remove(host.getSkuId());
      presenter.onUploadConfirmed();
    }

    /**
     * The success dialog's builder is created when this method subscribes, and its show method
     * runs on the main thread once the export completes. A failure closes the busy session, logs
     * the error and shows the failure dialog.
     */
    private void uploadSkuSet(final Fragment fragment, final DialogInterface.OnClickListener onOkClickListener){
      final BusySession busySession = host.getSession();
      presenter.exportSkuSet()
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally(busySession::close)
          .subscribe(new AlertDialog.StyledBuilder(Objects.requireNonNull(fragment.getActivity()))
              .setTitleRes(R.string.brand_sku_color_picker_upload_successfully)
              .setPositiveButton(R.string.dialog_Ok, onOkClickListener)
              .setMessageRes(R.string.brand_sku_color_picker_upload_successfully_message)::show, e -> logSkuSetUploadError(fragment, e));
    }

    private static void logSkuSetUploadError(final Fragment fragment, final Throwable e) throws Exception{
      Log.e("ColorPickerImpl", "upload sku set onError", e);
      new AlertDialog.StyledBuilder(Objects.requireNonNull(fragment.getActivity()))
          .setTitleRes(R.string.brand_sku_color_picker_upload_failure)
          .setPositiveButton(R.string.dialog_Ok, null)
          .setMessageRes(R.string.brand_sku_color_picker_upload_failure_message)
          .show();
    }

    /**
     * The template export runs on the io scheduler, and its string result is passed to
     * uploadSkuTemplate. Completion or failure is handled on the main thread in the same way as
     * for SKU sets.
     */
    private void uploadSku(final Fragment fragment, final DialogInterface.OnClickListener onOkClickListener){
      final BusySession busySession = host.getSession();
      Single.fromCallable((Callable<String>) this::exportSku)
          .flatMapCompletable((Function<String, CompletableSource>) TemplateUtils::uploadSkuTemplate)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally(busySession::close)
          .subscribe(new AlertDialog.StyledBuilder(Objects.requireNonNull(fragment.getActivity()))
              .setTitleRes(R.string.brand_sku_color_picker_upload_successfully)
              .setPositiveButton(R.string.dialog_Ok, onOkClickListener)
              .setMessageRes(R.string.brand_sku_color_picker_upload_successfully_message)::show, e -> logSkuUploadError(fragment, e));
    }

    private String exportSku() throws Exception{
      return TemplateUtils.exportSkuTemplate(host.getSkuId());
    }

    private static void logSkuUploadError(final Fragment fragment, final Throwable e) throws Exception{
      Log.e("ColorPickerImpl", "exportAndUpdateSku onError", e);
      new AlertDialog.StyledBuilder(Objects.requireNonNull(fragment.getActivity()))
          .setTitleRes(R.string.brand_sku_color_picker_upload_failure)
          .setPositiveButton(R.string.dialog_Ok, null)
          .setMessageRes(R.string.brand_sku_color_picker_upload_failure_message)
          .show();
    }

    /**
     * The dialog arguments are ignored; confirming simply runs the upload routine chosen in
     * showUploadDialog.
     */
    private static void runOnConfirm(final Runnable runnable, final DialogInterface di, final int which){
      runnable.run();
    }

    /**
     * The key listener doubles as an input filter, allowing only hex digits, and the length filter
     * caps the input at six characters.
     */
    void showColorCodeDialog(final Activity activity){
      NumberKeyListener according = new NumberKeyListener(){
        @Override
        protected char[] getAcceptedChars(){
          return "0123456789abcdefABCDEF".toCharArray();
        }

        @Override
        public int getInputType(){
          return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
      };
      new AlertDialog.StyledBuilder(activity).useInputTextStyle().enableInput().setTitleText("Input color code").setInputHint("e.g. \"e1e1e1\"").setKeyListener(according)
          .setInputFilters(new InputFilter[]{according, new InputFilter.LengthFilter(6)}).setInputSingleLine(true).setNegativeButton(R.string.dialog_Cancel, null)
          .setInputPositiveButton(R.string.dialog_Ok, new AlertDialog.InputClickListener(){
            @Override
            public void onInput(final DialogInterface di, final int which, final String input){
              // Color.parseColor accepts a '#' followed by six or eight hex digits, so a full
              // input such as "e1e1e1" parses. Shorter input such as "abc" or an empty field
              // throws, and the catch turns that into a toast.
              try{
                YMKPrimitiveData.ColorData colorData = new YMKPrimitiveData.ColorData(Color.parseColor("#" + input));
                // The new colour keeps the selected swatch's intensity, which requires a valid
                // selection; this dialog is only opened from a swatch tap.
                colorData.setIntensity(state.getSelectedPaletteIndex());
                applyColorToAdjuster(colorData);
                // The colour goes through the same path as an adjuster drag, and is then pushed to
                // the presenter just as at the end of a drag.
                onAdjusterColorChanged(colorData.getRed(), colorData.getGreen(), colorData.getBlue(), colorData.getIntensity());
                applyColorsAsync(state.copyColors());
              }catch(Throwable ignore){
                Toasts.showText("please input valid color");
              }
            }
          }).show();
    }
  }
}
