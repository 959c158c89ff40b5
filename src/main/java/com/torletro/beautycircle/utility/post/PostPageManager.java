package com.torletro.beautycircle.utility.post;

import android.content.Intent;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.Post;

/**
 * Keeps the post pages of one pager by position for a PostPageHost, with the source parameters the
 * opening intent carried.
 */
public class PostPageManager {
    public static final int DEFAULT_TYPE = 0;
    public static final int PAGE_TYPE_SHOP = 1;

    /** The source of the posts, read from the opening intent. */
    public static class Params {
        public String sourceType;
        public String sourceId;
        public String listType;
        public String pageName;
    }

    public final PostPageHost host;
    public final int type;
    public final Params params = new Params();
    private final SparseArray<PostPageHelper.PostPageView> pages = new SparseArray<>();
    private boolean initialized;

    private PostPageManager(PostPageHost host, int type) {
        this.host = host;
        this.type = type;
    }

    public static PostPageManager create(PostPageHost host, int type, Intent intent) {
        PostPageManager manager = new PostPageManager(host, type);
        if (intent != null) {
            manager.params.sourceType = intent.getStringExtra("SourceType");
            manager.params.sourceId = intent.getStringExtra("SourceId");
            manager.params.listType = intent.getStringExtra("lSrc");
            manager.params.pageName = intent.getStringExtra("PageName");
        }
        manager.initialized = true;
        return manager;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Makes the page of the post at position and adds its view to the container. */
    public void addPostView(ViewGroup container, int position, Post post) {
        PostPageHelper.PostPageView page = new PostPageHelper.PostPageView(this, container, post);
        container.addView(page.view);
        pages.put(position, page);
    }

    public PostPageHelper.PostPageView getPostView(int position) {
        return pages.get(position);
    }

    public void removePostView(PostPageHelper.PostPageView page) {
        int index = pages.indexOfValue(page);
        if (index >= 0) {
            pages.removeAt(index);
        }
        page.onPageDestroyed();
    }

    /** Reloads every page; a full refresh also forgets what was shown. */
    public void refresh(boolean full) {
        for (int i = 0; i < pages.size(); i++) {
            PostPageHelper.PostPageView page = pages.valueAt(i);
            if (full) {
                page.reloadPost();
            } else {
                page.refresh();
            }
        }
    }

    public void clear() {
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).onPageDestroyed();
        }
        pages.clear();
    }
}
