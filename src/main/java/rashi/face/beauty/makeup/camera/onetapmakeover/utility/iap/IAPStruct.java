/*
 * Groups the data models used in IAP messages. These are request envelopes pairing an eid with a
 * payload, payloads for purchase, restore, item and preview state, and records describing the app
 * and its server setup. Every class extends Model and exposes public fields. Several constructors
 * turn null or empty strings into "", so fields set that way are never null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.text.TextUtils;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.List;

public class IAPStruct {

    public static final class TrialDay extends Model {
        public Integer trialDay;

        public Integer getTrialDay() {
            // A missing trial day reads as 0.
            return trialDay == null ? 0 : trialDay;
        }
    }

    public static final class TemplateVerList extends Model {
        public String type;
        public float ver;

        public TemplateVerList(String type, float ver) {
            this.type = type;
            this.ver = ver;
        }
    }

    public static final class AppInfo extends Model {
        public String version;
        public String adUnitContetVer;
        public String versiontype;
        public String appversion;
        public String country;
        public String timezone;
        public String platform;
        public String vendor;
        public String buildType;
        public String model;
        public String hwid;
        public String product;
        public String sr;
        public int osversion;
        public String resolution;
        public String lang;
        public String phoneid;
        public String umaId;
        public boolean iap;
        public boolean hd;
        public boolean videoRecord;
        public String templateVer;
        public String subscribeVer;
    }

    public static final class InitObject extends Model {
        public String countryCode;
        public String status;
        public int pollMins;
        public int adHours;
        public String appVersion;
        public String feedbackdomain;
        public String heServerDomain;
        public String amazonCDNDomain;
        public String perfectcorpdomain;
        public String testbeddomain;
        public String perfectcorptestbeddomain;
        public String feedbacktestbeddomain;
        public String adTestbedDomain;
        public String adDomain;
        public String productiondomain;
        public String sendFeedback;
        public int allowNotifyStartHour;
        public int allowNotifyEndHour;
    }

    public static final class FreeTryResponse extends Model {
        public String itemGUID;
        public String eid;
        public IAPWebStoreHelper.ItemMetaData item;
    }

    public static final class UseItemResponse extends Model {
        public String type;
        /**
         * Reuses IAPWebStoreHelper.SubItemInfo, the same type whose apiType, guid and skuGUID
         * CollectionDownloader reads.
         */
        public IAPWebStoreHelper.SubItemInfo subItem;
        public String guid;
        public String eid;
    }

    public static final class DownloadItemResponse extends Model {
        public String type;
        public IAPWebStoreHelper.ItemMetaData item;
        public String eid;
    }

    public static final class PayloadAppInfo extends Model {
        /**
         * Pairs the server InitObject with the app's AppInfo in one payload.
         */
        public InitObject initObj;
        public AppInfo appInfo;
    }

    public static final class PayloadDownload extends Model {
        public String guid;
        public String status;

        public PayloadDownload(String guid, String status) {
            // Null or empty values become "".
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.status = TextUtils.isEmpty(status) ? "" : status;
        }
    }

    public static final class IapPurchase extends Model {
        public String pid;
        public String status;

        /**
         * The no-argument constructor leaves pid and status null.
         */
        public IapPurchase() {}

        public IapPurchase(String pid, String status) {
            this.pid = pid;
            this.status = status;
        }
    }

    public static final class PidList extends Model {
        public ArrayList<IapItem> pids;

        /**
         * This constructor starts with an empty list; the other stores the given list as is, which
         * may be null.
         */
        public PidList() {
            pids = new ArrayList<>();
        }

        public PidList(ArrayList<IapItem> pids) {
            this.pids = pids;
        }
    }

    public static final class PayloadPreviewInfo extends Model {
        public int selectedIndex;

        public PayloadPreviewInfo(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class PayloadPreviewInfoRequest extends Model {
        public String eid;
        /**
         * The payload's constructor is package-private, so only code in this package can build one
         * with the normalized title.
         */
        public PayloadDeeplinkPreviewInfo payload;
    }

    public static final class PayloadIapState extends Model {
        public boolean pro;
        public boolean subscribed;

        /**
         * The parameters come in the order (subscribed, pro), the reverse of the field order, so
         * callers must pass subscribed first.
         */
        public PayloadIapState(boolean subscribed, boolean pro) {
            this.subscribed = subscribed;
            this.pro = pro;
        }
    }

    public static final class SubscribedList extends Model {
        public ArrayList<IapItem> subscribe;
    }

    public static final class ProList extends Model {
        public ArrayList<IapItem> pro;
    }

    public static final class IapItem extends Model {
        public String pid;

        public IapItem() {}

        public IapItem(String pid) {
            this.pid = pid;
        }
    }

    public static final class IapInfoRequest extends Model {
        public String eid;
        public List<PayloadIapInfo> payload;
    }

    public static final class PayloadIapRestore extends Model {
        public PayloadIapState iapState;
        public ArrayList<IapItem> pids;

        public PayloadIapRestore() {}

        /**
         * The arguments come as pids first, then iapState.
         */
        public PayloadIapRestore(ArrayList<IapItem> pids, PayloadIapState iapState) {
            this.pids = pids;
            this.iapState = iapState;
        }
    }

    public static final class PayloadIapPurchase extends Model {
        public IapPurchase purchase;
        public PayloadIapState iapState;
        public PidList restore;

        public PayloadIapPurchase() {
        }

        /**
         * The arguments come as (purchase, restore, iapState); restore reuses PidList.
         */
        public PayloadIapPurchase(IapPurchase purchase, PidList restore, PayloadIapState iapState) {
            this.iapState = iapState;
            this.restore = restore;
            this.purchase = purchase;
        }
    }
    public static final class PayloadIapInfo extends Model {
        public String amount;
        public String price;
        public String pid;
        public boolean purchase;

        /**
         * The arguments come as pid, price, amount, purchase; price and amount are stored as
         * unparsed strings.
         */
        public PayloadIapInfo(String pid, String price, String amount, boolean purchase) {
            this.pid = pid;
            this.price = price;
            this.amount = amount;
            this.purchase = purchase;
        }
    }

    public static final class PayloadDeeplinkPreviewInfo extends Model {
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;

        PayloadDeeplinkPreviewInfo(String contentTitle, int itemSize, int selectedIndex) {
            // Only the title is normalized; selectedIndex is not checked against itemSize.
            this.contentTitle = TextUtils.isEmpty(contentTitle) ? "" : contentTitle;
            this.itemSize = itemSize;
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class PayloadItemInfo extends Model {
        public String download;
        public String guid;
        public boolean purchase;

        public PayloadItemInfo(String guid, String download, boolean purchase) {
            // guid and download are normalized to "" when null or empty.
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.download = TextUtils.isEmpty(download) ? "" : download;
            this.purchase = purchase;
        }
    }

    public static final class BCEventItemInfoRequest extends Model {
        public String eid;
        public List<PayloadItemInfo> payload;
    }

    public static final class BCEventAppRequest extends Model {
        public String eid;
        /**
         * Typed as Model, so any Model subclass, such as PayloadAppInfo, can be sent as the
         * payload.
         */
        public Model payload;
    }
}
