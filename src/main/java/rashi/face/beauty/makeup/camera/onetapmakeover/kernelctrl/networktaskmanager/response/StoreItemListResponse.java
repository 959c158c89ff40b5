/*
 * Gson-parsed list of store items, each carrying a guid, a type, a payload, expiry text and a
 * modification time.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.json.TypeMarker;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper;

@TypeMarker
public final class StoreItemListResponse extends GsonBaseResponse
{
  private final List<StoreItem> result = Collections.emptyList();

  public List<StoreItem> getResult()
  {
    // Wrapped so callers cannot change the list.
    return Collections.unmodifiableList(this.result);
  }

  @TypeMarker
  public static final class StoreItem
  {
    public final String expiredDate;
    public final String guid;
    public final long lastModified;
    public final IAPWebStoreHelper.Payload payload;
    public final String type;

    /**
     * Supplies empty strings, an empty payload and 0 for any fields absent from the parsed JSON.
     */
    public StoreItem()
    {
      this.guid = "";
      this.type = "";
      this.payload = new IAPWebStoreHelper.Payload();
      this.expiredDate = "";
      this.lastModified = 0L;
    }
  }
}
