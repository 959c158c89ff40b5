/*
 * Combines the shop callback and post-page host contracts into one type that adds no members of
 * its own.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.pip;

import com.torletro.beautycircle.controller.fragment.YcsShopFragment;
import com.torletro.beautycircle.utility.post.PostPageHost;

public interface PipFragmentListener extends YcsShopFragment.ShopCallback, PostPageHost {
}
