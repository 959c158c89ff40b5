/*
 * Builds, in one pass over the database, the ids that must not be removed and the SKU ids that own
 * them. Pattern ids and the palette ids referenced by effects form notRemovableIds. The panel
 * records then widen these ids through three hops: palettes of those patterns, patterns of those
 * palettes, and palettes of those patterns. The widened lists are mapped to SKU ids. Each query
 * runs in its own trace section, and all of them nest inside one outer section.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Lists2;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette.PaletteInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;

final class NotRemovableSkus {
    /**
     * SKU ids that own any protected pattern or palette, including those reached only through
     * panel records.
     */
    Set<String> skuIds = new HashSet<>();
    /**
     * Holds only the direct pattern and palette ids; the ids linked through panel records are not
     * added here.
     */
    Set<String> notRemovableIds = new HashSet<>();


    static NotRemovableSkus loadNotRemovableSkus(SQLiteDatabase db) {
        DebugTrace.TraceSection section = DebugTrace.start("SkuNotRemovableTable", "SkuNotRemovableTable.get");
        NotRemovableSkus sku = new NotRemovableSkus();
        DebugTrace.TraceSection section1 = DebugTrace.start("SkuNotRemovableTable", "PatternInfoDao.getNotRemovablePatternIds");
        List<String> patternRefsRecursive = PatternInfoDao.getNotRemovablePatternIds(db);
        section1.close();
        DebugTrace.TraceSection section2 = DebugTrace.start("SkuNotRemovableTable", "PaletteInfoDao.getNotRemovablePaletteIds");
        List<String> paletteRefs = PaletteInfoDao.getGuidsReferencedByEffects(db);
        section2.close();
        // Wrapping the list in a HashSet drops an id that appears in both lists before it is
        // added.
        sku.notRemovableIds.addAll(new HashSet<>(Lists2.concat(patternRefsRecursive, paletteRefs)));
        DebugTrace.TraceSection section3 = DebugTrace.start("SkuNotRemovableTable", "PatternPaletteInfoDao.getPatternIds");
        // First two hops: the palette ids linked to the protected patterns, then every pattern id
        // linked to those palettes.
        List<String> pp_refs_pattern =
                PanelRecordStore.getPatternIds(db, PanelRecordStore.getPaletteIds(db, patternRefsRecursive));
        section3.close();
        DebugTrace.TraceSection section4 = DebugTrace.start("SkuNotRemovableTable", "PatternPaletteInfoDao.getPaletteIds");
        // Third hop: the palette ids linked to the patterns found in the previous step.
        List<String> pp_refs_palette = PanelRecordStore.getPaletteIds(db, pp_refs_pattern);
        section4.close();
        DebugTrace.TraceSection section5 = DebugTrace.start("SkuNotRemovableTable", "PatternInfoDao.getSkuIds + PaletteInfoDao.getSkuIds");
        // The pattern SKU query runs only when there are direct pattern references, and the
        // palette SKU query only when there are direct or panel-linked palette ids.
        sku.skuIds.addAll(new HashSet<>(
                Lists2.concat(
                        patternRefsRecursive.isEmpty() ? Collections.<String>emptyList() : PatternInfoDao.getSkuIds(db, Lists2.concat(patternRefsRecursive, pp_refs_pattern)),
                        paletteRefs.isEmpty() && pp_refs_palette.isEmpty() ? Collections.<String>emptyList() : PaletteInfoDao.getSkuIds(db, Lists2.concat(paletteRefs, pp_refs_palette))
                )));
        section5.close();
        // The outer section closes last, so its time covers every nested query.
        section.close();
        return sku;
    }


}
