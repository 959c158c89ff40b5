package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.template;

import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.template.TemplateItem;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.color.ColorInfoDao;

/**
 * The template rows stored under a guid (a mask's or a palette's colour set).
 */
public final class TemplateDao {
    private TemplateDao() {
    }

    /** The template rows of the guid, in stored order; null when there are none. */
    public static List<TemplateItem> getTemplates(SQLiteDatabase db, String guid) {
        List<TemplateItem> templates = new ArrayList<TemplateItem>(ColorInfoDao.findColors(db, guid));
        return templates.isEmpty() ? null : templates;
    }
}
