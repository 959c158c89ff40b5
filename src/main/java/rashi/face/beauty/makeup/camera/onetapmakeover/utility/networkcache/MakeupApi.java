/*
 * Builds and runs the app's network requests, one nested request class per remote call. Each class
 * keeps its constructor arguments and, in toObservable, builds a RequestTask builder through
 * RequestBuilderHelper or a request class's factory plus converter. It wraps that builder with
 * BaseRequest.execute and usually hands the result to the request's strategy together with a cache
 * data handler. Builders made through createTask share one listener that logs failed responses.
 * All network work is handed to the shared NetworkTaskManagerProvider instance on the static io
 * scheduler when the returned Single is subscribed, so settings changed before that moment still
 * apply.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.json.JsonUtils;
import com.pf.common.json.TypeMarker;
import com.pf.common.base.Preconditions2;
import com.pf.common.network.Converter;
import com.pf.common.network.DownloadRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilm;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupCategory;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandCatalogResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.SkincareListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.BannerRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.BrandActivationRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.BrandPayloadRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.BrandRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.BrandSettingsRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.CustomerInfoRequests;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.GetMakeupItemByGuids;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.MailRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.MakeupCollectionRequests;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.NamesRequests;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RecommendProductsRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestSigner;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.ServerTimestampRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.StoreDetailsRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.SkuSetTypeRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.SubscriptionIdsRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.SwitchBrandRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.UploadForAiBaRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.UploadForAiRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.WarmUpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BrandListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ButtonPostResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ContestListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GuidListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.NoticeListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ProductListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SuccessResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SyncListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SystemNoticeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TimestampResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.UrlResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.UuidResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.PageListResponse.PageLookup;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.RequestSkuTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuCacheTasks;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateData;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public final class MakeupApi {
   /**
    * Shared RxJava io scheduler passed to every buildRx call in BaseRequest.execute, so the
    * network work of every request here runs on the io pool whatever thread subscribes.
    */
   private static final Scheduler ioScheduler;
   /**
    * One listener instance shared by every builder created through createTask; it only logs and
    * never changes the response handed to the converter.
    */
   private static final RequestTask.ResponseListener responseLogger;

   static {
      // Initialised in the static block so both fields exist before any nested request class can
      // call execute or createTask.
      ioScheduler = io.reactivex.schedulers.Schedulers.io();
      responseLogger = new RequestTask.ResponseListener() {
         @Override
         public void onRespond(String url, String response) {
            // Delegates to logFailure so that the empty-body and status checks live in one place.
            MakeupApi.logFailure(url, response);
         }
      };
   }

   // Logs responses that are empty or whose status field is not "ok".
   private static void logFailure(String url, String response) {
      if(StringUtils2.isEmpty(response)) {
         Log.e("RequestTask", "URL:" + url + ", failed with empty response");
      } else {
         // Only the status key is read; other fields in the body are ignored, and Gson leaves the
         // field at its constructor default when the key is absent.
         StatusEnvelope status = JsonUtils.GSON.fromJson(response, StatusEnvelope.class);
         // The comparison ignores case, so "OK" and "Ok" pass; a missing envelope, an empty status
         // or any other value such as "error" is logged together with the full body.
         if(status == null || !"ok".equalsIgnoreCase(status.status)) {
            Log.e("RequestTask", "URL:" + url + ", failed with wrong status. " + response);
         }

      }
   }

   /**
    * Attaches the shared failure logger to a new builder and returns the builder, so callers can
    * keep chaining settings such as setMethod before execute builds the task; builders that do not
    * come from here get no logger from this method.
    */
   public static <Result> RequestTask.RequestTaskBuilder<Result> createTask(ValueProvider provider, Converter<Result> processor) {
      return (new RequestTask.RequestTaskBuilder<>(provider, processor)).setListener(responseLogger);
   }

   /**
    * Exposes the private FetchIdList request; this method is the only way to reach it from
    * outside, and it always goes to the network with normal priority.
    */
   public static Single<ArrayList<String>> fetchIdList() {
      FetchIdList request = new FetchIdList();
      // Subscribing on computation means the deferred callable in execute runs there, while
      // buildRx still does the network work on ioScheduler; results arrive on a computation
      // thread, so UI callers must switch threads themselves.
      return request.setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.NORMAL).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.schedulers.Schedulers.computation());
   }

   /**
    * No constructor sets a strategy, so the request uses whatever strategy its DownloadRequest
    * base holds when toObservable is called.
    */
   public static class FetchConfig extends BaseRequest<SyncListResponse> {
      @Override
      public Single<SyncListResponse> toObservable() {
         return this.strategy.load(new DataHandlers.TopNMakeupCollectionHandler(), this.execute(RequestBuilderHelper.fetchPairedItems()));
      }
   }

   /**
    * Skips strategy.load entirely and returns the bare network Single, so calling setStrategy on
    * this request has no effect on what it returns.
    */
   public static final class FetchTemplatesByIds extends BaseRequest<TemplateData.TemplateResponse> {
      private final List<String> ids;

      public FetchTemplatesByIds(List<String> ids) {
         // A null id list fails here at construction rather than later, when the request is built.
         this.ids = Preconditions2.checkNotNull(ids);
      }

      @Override
      public Single<TemplateData.TemplateResponse> toObservable() {
         return this.execute(RequestBuilderHelper.fetchTemplateBundles(this.ids));
      }
   }

   /**
    * Sends the two strings as a payload with no cache handler; neither string is null-checked, so
    * nulls reach sendPayload unchanged.
    */
   public static class FetchPairByKeys extends BaseRequest<BaseResponse> {
      private final String first;
      private final String second;

      public FetchPairByKeys(String first, String second) {
         this.first = first;
         this.second = second;
      }

      @Override
      public Single<BaseResponse> toObservable() {
         return this.execute(RequestBuilderHelper.sendPayload(this.first, this.second));
      }
   }

   public static class FetchResultByKey extends BaseRequest<BrandListResponse> {
      private final String key;

      /**
       * Forces ALWAYS_NETWORK at construction; a later setStrategy call on the same object still
       * replaces it, since the strategy is only read in toObservable.
       */
      public FetchResultByKey(String code) {
         this.key = Preconditions2.checkNotNull(code);
         this.setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
      }

      @Override
      public Single<BrandListResponse> toObservable() {
         // PassthroughCacheStrategy is paired with the forced network strategy, so the converted
         // server response is what subscribers receive.
         return this.strategy.load(new DataHandlers.PassthroughCacheStrategy<>(), this.execute(MakeupApi.createTask(BrandRequest.createRequest(this.key), BrandRequest.converter())));
      }
   }

   public static class FetchByKeyPair extends BaseRequest<SuccessResponse> {
      private final String first;
      private final String second;

      /**
       * Both arguments are required; the request is built from them in the same order, first then
       * second, and the strategy is forced to ALWAYS_NETWORK like FetchResultByKey.
       */
      public FetchByKeyPair(String newBrandId, String profileToken) {
         this.first = Preconditions2.checkNotNull(newBrandId);
         this.second = Preconditions2.checkNotNull(profileToken);
         this.setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
      }

      @Override
      public Single<SuccessResponse> toObservable() {
         return this.strategy.load(new DataHandlers.PassthroughCacheStrategy<>(), this.execute(MakeupApi.createTask(SwitchBrandRequest.requestSupplier(this.first, this.second), SwitchBrandRequest.responseConverter())));
      }
   }

   public static class FetchTemplateList extends BaseRequest<StoreItemListResponse> {
      private final List<String> ids;

      public FetchTemplateList(List<String> ids) {
         this.ids = Preconditions2.checkNotNull(ids);
      }

      @Override
      public Single<StoreItemListResponse> toObservable() {
         // The collection request's URL is built eagerly, at toObservable time, and serves only as
         // the cache key for StringKeyedApiHandler; the request actually sent comes from
         // fetchStatusByList with the same ids.
         String url = MakeupCollectionRequests.makeupCollectionRequest(this.ids).get().buildUrl();
         return this.strategy.load(new DataHandlers.StringKeyedApiHandler(url), this.execute(RequestBuilderHelper.fetchStatusByList(this.ids)));
      }
   }

   public static class FetchCollectionItems extends BaseRequest<Object> {
      private final String first;
      private final Collection<String> ids;
      private final String second;
      private final String third;

      /**
       * The four arguments are kept under positional names and passed in this same order to
       * MailRequest.requestSupplier; every one of them must be non-null.
       */
      public FetchCollectionItems(String userInput, Collection<String> days, String currency, String quantity) {
         this.first = Preconditions2.checkNotNull(userInput);
         this.ids = Preconditions2.checkNotNull(days);
         this.second = Preconditions2.checkNotNull(currency);
         this.third = Preconditions2.checkNotNull(quantity);
      }

      @Override
      public Single<Object> toObservable() {
         return this.strategy.load(new DataHandlers.PassthroughCacheStrategy<>(), this.execute(MakeupApi.createTask(MailRequest.requestSupplier(this.first, this.ids, this.second, this.third), MailRequest.responseConverter())));
      }
   }

   public static final class FetchSkuSets extends BaseRequest<SkuSetListResponse> {
      private final Collection<String> ids;
      /**
       * Defaults to false; only markAll sets it, and there is no way to clear it again on the same
       * object.
       */
      private boolean all;
      private GetSkuSetList.Mode mode;

      /**
       * The id collection is not null-checked here and goes unchanged to createSkuSetRequest.
       */
      public FetchSkuSets(Collection<String> ids) {
         this.mode = GetSkuSetList.Mode.DEFAULT;
         this.ids = ids;
      }

      /**
       * Must be called before toObservable, because the flag is read only when the request is
       * created there.
       */
      public FetchSkuSets markAll() {
         this.all = true;
         return this;
      }

      /**
       * A null mode falls back to DEFAULT instead of being stored, so the request never sees a
       * null mode.
       */
      public FetchSkuSets setMode(GetSkuSetList.Mode mode) {
         if(mode == null) {
            this.mode = GetSkuSetList.Mode.DEFAULT;
         } else {
            this.mode = mode;
         }

         return this;
      }

      @Override
      public Single<SkuSetListResponse> toObservable() {
         // NullMissPassthroughStrategy is the handler used for the SKU set list returned by
         // skuSetParser.
         return this.strategy.load(new DataHandlers.NullMissPassthroughStrategy<>(), this.execute(MakeupApi.createTask(GetSkuSetList.createSkuSetRequest(this.ids, this.all, this.mode), GetSkuSetList.skuSetParser())));
      }
   }

   public static final class FetchAccountInfo extends BaseRequest<SkuSetsResponse> {
      @Override
      public Single<SkuSetsResponse> toObservable() {
         return this.strategy.load(new DataHandlers.SkuSetIdListHandler(), this.execute(MakeupApi.createTask(SkuSetTypeRequest.createSkuSetTypeRequest(), SkuSetTypeRequest.skuSetTypeParser())));
      }
   }

   private static class FetchIdList extends BaseRequest<ArrayList<String>> {
      @Override
      public Single<ArrayList<String>> toObservable() {
         // Uses SubscriptionIdsStrategy as the handler for the subscription id request; only
         // fetchIdList creates this private class.
         return this.strategy.load(new DataHandlers.SubscriptionIdsStrategy(), this.execute(SubscriptionIdsRequest.getSubscriptionIds()));
      }
   }

   public static class FetchMakeupEntries extends BaseRequest<List<TemplateItem>> {
      private final List<String> ids;

      public FetchMakeupEntries(List<String> ids) {
         this.ids = Preconditions2.checkNotNull(ids);
      }

      @Override
      public Single<List<TemplateItem>> toObservable() {
         // The brand id is read from ConsultationModeUnit each time toObservable runs, not at
         // construction, so a brand switched in between is used; the numeric argument is passed to
         // the request as a string.
         return this.strategy.load(new DataHandlers.ProductListCacheStrategy(this.ids), this.execute(RequestBuilderHelper.fetchStatusListByGuids(this.ids, ConsultationModeUnit.getBrandId(), String.valueOf(5))));
      }
   }

   public static class FetchRawString extends BaseRequest<String> {
      @Override
      public Single<String> toObservable() {
         // The string converter hands the body back unparsed, and the builder from createTask is
         // switched to GET explicitly before execute builds it.
         return this.strategy.load(new DataHandlers.StringCacheStrategy(), this.execute(MakeupApi.createTask(WarmUpRequest.createRequest(), new Converter.StringConverter()).setMethod(RequestTask.RequestMethod.GET)));
      }
   }

   public static class FetchStatusByFlag extends BaseRequest<ProductListResponse> {
      private final String key;
      private final boolean refresh;

      /**
       * Neither the key nor the refresh flag is checked; both are passed straight to
       * RecommendProductsRequest.createRequest.
       */
      public FetchStatusByFlag(String key, boolean refresh) {
         this.key = key;
         this.refresh = refresh;
      }

      @Override
      public Single<ProductListResponse> toObservable() {
         return this.strategy.load(new DataHandlers.ProductResponseCacheStrategy(), this.execute(MakeupApi.createTask(RecommendProductsRequest.createRequest(this.key, this.refresh), RecommendProductsRequest.getResponseParser())));
      }
   }

   public static class FetchResultStatus extends BaseRequest<DeviceInfoResponse> {
      private final String key;

      public FetchResultStatus(String key) {
         this.key = Preconditions2.checkNotNull(key);
      }

      @Override
      public Single<DeviceInfoResponse> toObservable() {
         // The required key is passed to StoreDetailsRequest, and DeviceInfoCacheStrategy handles
         // the parsed result.
         return this.strategy.load(new DataHandlers.DeviceInfoCacheStrategy(), this.execute(MakeupApi.createTask(StoreDetailsRequest.createRequest(this.key), StoreDetailsRequest.getResponseParser())));
      }
   }

   public static class FetchPairItems extends BaseRequest<UuidResponse> {
      private final String first;
      private final String second;

      /**
       * Both strings are required and go to BrandPayloadRequest in constructor order;
       * UuidCacheStrategy handles the response.
       */
      public FetchPairItems(String brandCode, String authToken) {
         this.first = Preconditions2.checkNotNull(brandCode);
         this.second = Preconditions2.checkNotNull(authToken);
      }

      @Override
      public Single<UuidResponse> toObservable() {
         return this.strategy.load(new DataHandlers.UuidCacheStrategy(), this.execute(MakeupApi.createTask(BrandPayloadRequest.requestSupplier(this.first, this.second), BrandPayloadRequest.responseConverter())));
      }
   }

   public static class FetchBannerStatus extends BaseRequest<TimestampResponse> {
      @Override
      public Single<TimestampResponse> toObservable() {
         // Takes no arguments; TimestampCacheStrategy handles the parsed server timestamp.
         return this.strategy.load(new DataHandlers.TimestampCacheStrategy(), this.execute(MakeupApi.createTask(ServerTimestampRequest.createRequest(), ServerTimestampRequest.getResponseParser())));
      }
   }

   public static class UploadFile extends BaseRequest<RecommendationResponse> {
      private final File file;
      private final long timestamp;

      /**
       * The file must be non-null; the timestamp is not checked, and together with the file it
       * goes unchanged into the upload request.
       */
      public UploadFile(File file, long timestamp) {
         this.file = Preconditions2.checkNotNull(file);
         this.timestamp = timestamp;
      }

      @Override
      public Single<RecommendationResponse> toObservable() {
         return this.strategy.load(new DataHandlers.RecommendationCacheStrategy(), this.execute(MakeupApi.createTask(UploadForAiBaRequest.createRequest(this.file, this.timestamp), UploadForAiBaRequest.getResponseParser())));
      }
   }

   public static class UploadSingleFile extends BaseRequest<UrlResponse> {
      private final File file;

      public UploadSingleFile(File file) {
         this.file = Preconditions2.checkNotNull(file);
      }

      @Override
      public Single<UrlResponse> toObservable() {
         // Uploads the single required file; UrlCacheStrategy handles the URL response returned by
         // the parser.
         return this.strategy.load(new DataHandlers.UrlCacheStrategy(), this.execute(MakeupApi.createTask(UploadForAiRequest.createRequest(this.file), UploadForAiRequest.getResponseParser())));
      }
   }

   public static class UploadFileWithParams extends BaseRequest<UrlResponse> {
      private final File file;
      private final boolean flag;
      private final String first;
      private final String second;

      /**
       * Delegates with flag false and two empty strings, so the one-argument form never fails the
       * null checks on the strings.
       */
      public UploadFileWithParams(File file) {
         this(file, false, "", "");
      }

      public UploadFileWithParams(File file, boolean flag, String navigate, String buttonName) {
         this.file = Preconditions2.checkNotNull(file);
         this.flag = flag;
         this.first = Preconditions2.checkNotNull(navigate);
         this.second = Preconditions2.checkNotNull(buttonName);
      }

      @Override
      public Single<UrlResponse> toObservable() {
         // RequestSigner builds the upload from all four fields, and SecondaryUrlCacheStrategy
         // handles the URL it returns.
         return this.strategy.load(new DataHandlers.SecondaryUrlCacheStrategy(), this.execute(MakeupApi.createTask(RequestSigner.createRequest(this.file, this.flag, this.first, this.second), RequestSigner.urlResponseConverter())));
      }
   }

   public static class FetchBrandActivation extends BaseRequest<BrandActivationResponse> {
      private final String first;
      private final String second;
      private final String third;

      /**
       * All three strings are required; they reach BrandActivationRequest.createRequest in the
       * same order.
       */
      public FetchBrandActivation(String userInput, String mobileNumber, String mobileHash) {
         this.first = Preconditions2.checkNotNull(userInput);
         this.second = Preconditions2.checkNotNull(mobileNumber);
         this.third = Preconditions2.checkNotNull(mobileHash);
      }

      @Override
      public Single<BrandActivationResponse> toObservable() {
         return this.strategy.load(new DataHandlers.BrandActivationCacheStrategy(), this.execute(MakeupApi.createTask(BrandActivationRequest.createRequest(this.first, this.second, this.third), BrandActivationRequest.converter())));
      }
   }

   /** The consultation settings of the brands (ids joined by commas); always from the network. */
   public static class FetchBrandSettings extends BaseRequest<ConsultationModeResponse> {
      private final String brandIds;

      /**
       * The comma-joined ids must be non-null, and ALWAYS_NETWORK is forced here just as in
       * FetchResultByKey.
       */
      public FetchBrandSettings(String brandIds) {
         this.brandIds = Preconditions2.checkNotNull(brandIds);
         this.setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
      }

      @Override
      public Single<ConsultationModeResponse> toObservable() {
         return this.strategy.load(new DataHandlers.PassthroughCacheStrategy<>(), this.execute(MakeupApi.createTask(BrandSettingsRequest.createRequest(this.brandIds), BrandSettingsRequest.converter())));
      }
   }

   public static class SubmitFile extends BaseRequest<BaseResponse> {
      private final String key;
      private final File file;
      private final String first;
      private final String second;

      /**
       * Constructor arguments are stored under different names: username goes to key, the file to
       * file, the key argument to first and changeType to second, and uploadZipFile receives them
       * in that order; nothing is null-checked.
       */
      public SubmitFile(String username, File device, String key, String changeType) {
         this.key = username;
         this.file = device;
         this.first = key;
         this.second = changeType;
      }

      @Override
      public Single<BaseResponse> toObservable() {
         // Like FetchTemplatesByIds, this returns the bare network Single, so the strategy is
         // never consulted.
         return this.execute(RequestBuilderHelper.uploadZipFile(this.key, this.file, this.first, this.second));
      }
   }

   public static class SubmitKeyPair extends BaseRequest<BaseResponse> {
      private final String first;
      private final String second;

      public SubmitKeyPair(String key, String text) {
         this.first = key;
         this.second = text;
      }

      @Override
      public Single<BaseResponse> toObservable() {
         // Sends the two strings with no cache handler, so the strategy has no effect; nulls are
         // passed through unchecked.
         return this.execute(RequestBuilderHelper.fetchPayloadResult(this.first, this.second));
      }
   }

   public static class FetchIterableIds extends BaseRequest<AdUnitsResponse> {
      private final Iterable<String> ids;

      /**
       * Stored as given, without a null check or a copy; the iterable is walked only when the
       * request is built in toObservable.
       */
      public FetchIterableIds(Iterable<String> ids) {
         this.ids = ids;
      }

      @Override
      public Single<AdUnitsResponse> toObservable() {
         return this.strategy.load(new DataHandlers.RacingModeHandler(), this.execute(RequestBuilderHelper.fetchInfoItems(this.ids)));
      }
   }

   public static class FetchItemsByPair extends BaseRequest<StoreSettingResponse> {
      private final String first;
      private final String second;

      public FetchItemsByPair(String first, String second) {
         this.first = Preconditions2.checkNotNull(first);
         this.second = Preconditions2.checkNotNull(second);
      }

      @Override
      public Single<StoreSettingResponse> toObservable() {
         // SkuDataHandler receives the same two strings as the feature list request, so the cached
         // entry and the request use the same pair.
         return this.strategy.load(new DataHandlers.SkuDataHandler(this.first, this.second), this.execute(RequestBuilderHelper.fetchFeatureList(this.first, this.second)));
      }
   }

   public static class FetchSkuMetadata extends BaseRequest<SkuCacheTasks.SkuCacheResult> {
      private final Collection<String> ids;
      private final RequestSkuTask.RequestSettings settings;

      public FetchSkuMetadata(RequestSkuTask.RequestSettings settings) {
         // The ids are taken from settings.skuIds and must be non-null.
         this.ids = Preconditions2.checkNotNull(settings.skuIds);
         // The same settings object goes to both the cache strategy and the request builder, so
         // both work from one set of options.
         this.settings = Preconditions2.checkNotNull(settings);
      }

      @Override
      public Single<SkuCacheTasks.SkuCacheResult> toObservable() {
         return this.strategy.load(new SkuCacheTasks.SkuIdsCacheStrategy(this.ids, this.settings), this.execute(RequestBuilderHelper.fetchGuidSkuSetting(this.ids, this.settings)));
      }
   }

   public static final class FetchSkuMetadataCollection extends BaseRequest<Collection<SkuMetadata>> {
      private final Collection<SkuTreeResponse.SkuItem> skuItems;
      private final RequestSkuTask.RequestSettings settings;

      public FetchSkuMetadataCollection(RequestSkuTask.RequestSettings settings) {
         // Stores null for the SKU items, which leaves the choice of handler in toObservable to
         // CollectionUtils.isEmpty.
         this(settings, null);
      }

      public FetchSkuMetadataCollection(RequestSkuTask.RequestSettings settings, Collection<SkuTreeResponse.SkuItem> skuItems) {
         this.settings = Preconditions2.checkNotNull(settings);
         this.skuItems = skuItems;
      }

      @Override
      public Single<Collection<SkuMetadata>> toObservable() {
         // When CollectionUtils.isEmpty reports the items empty, SkuListCacheStrategy gets only
         // the settings; otherwise SkuCollectionCacheStrategy also gets the items. The network
         // request is fetchSkuSetting(settings) in both cases.
         return this.strategy.load(CollectionUtils.isEmpty(this.skuItems)?new SkuCacheTasks.SkuListCacheStrategy(this.settings):new SkuCacheTasks.SkuCollectionCacheStrategy(this.skuItems, this.settings), this.execute(RequestBuilderHelper.fetchSkuSetting(this.settings)));
      }
   }

   public static class FetchSkuMetadataByKey extends BaseRequest<SkuTreeResponse> {
      private final String type;
      private final RequestSkuTask.RequestSettings settings;

      public FetchSkuMetadataByKey(String type, RequestSkuTask.RequestSettings settings) {
         // The type must be non-null, because it goes both to the tree handler and to the typed
         // SKU request.
         this.type = Preconditions2.checkNotNull(type);
         this.settings = Preconditions2.checkNotNull(settings);
      }

      @Override
      public Single<SkuTreeResponse> toObservable() {
         // The status response for the cache handler comes from settings.statusResponse, while the type is passed
         // separately.
         return this.strategy.load(new SkuCacheTasks.SkuTreeByTypeDataHandler(this.settings.statusResponse, this.type, this.settings), this.execute(RequestBuilderHelper.fetchTypedSkuSetting(this.type, this.settings)));
      }
   }

   public static class FetchMakeupMeta extends BaseRequest<VendorsResponse> {
      @Override
      public Single<VendorsResponse> toObservable() {
         // Takes no arguments; SkincareBrandOrderHandler handles the catalog returned by
         // fetchCatalog.
         return this.strategy.load(new DataHandlers.SkincareBrandOrderHandler(), this.execute(RequestBuilderHelper.fetchCatalog()));
      }
   }

   public static class FetchContestList extends BaseRequest<ContestListResponse> {
      private final List<String> ids;
      private final RequestBuilderHelper.ContestType type;

      public FetchContestList(List<String> ids, RequestBuilderHelper.ContestType type) {
         this.ids = Preconditions2.checkNotNull(ids);
         this.type = Preconditions2.checkNotNull(type);
      }

      @Override
      public Single<ContestListResponse> toObservable() {
         // The same id list goes to AccountProductCacheStrategy and to the contest request, whose
         // type selects the kind of entries fetched.
         return this.strategy.load(new DataHandlers.AccountProductCacheStrategy(this.ids), this.execute(RequestBuilderHelper.fetchContestEntries(this.ids, this.type)));
      }
   }

   public static class FetchVersion extends BaseRequest<GuidListResponse> {
      @Override
      public Single<GuidListResponse> toObservable() {
         // Takes no arguments; PerfectColorProductsHandler handles the GUID list returned by
         // fetchMenuItems.
         return this.strategy.load(new DataHandlers.PerfectColorProductsHandler(), this.execute(RequestBuilderHelper.fetchMenuItems()));
      }
   }

   public static class FetchMakeupItemsBy extends BaseRequest<PageLookup> {
      private final Collection<String> ids;

      public FetchMakeupItemsBy(Collection<String> ids) {
         this.ids = Preconditions2.checkNotNull(ids);
      }

      @Override
      public Single<PageLookup> toObservable() {
         // The same id collection goes to PromotionPageCacheStrategy and to fetchIdItems.
         return this.strategy.load(new DataHandlers.PromotionPageCacheStrategy(this.ids), this.execute(RequestBuilderHelper.fetchIdItems(this.ids)));
      }
   }

   public static class FetchItemsByCollection extends BaseRequest<rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse> {
      private final Collection<BrandCatalogResponse.ProductRef> products;

      /**
       * The product collection is neither copied nor null-checked; its ids are read later, through
       * the view built in toObservable.
       */
      public FetchItemsByCollection(Collection<BrandCatalogResponse.ProductRef> products) {
         this.products = products;
      }

      @Override
      public Single<rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse> toObservable() {
         // Collections2.transform returns a lazy view, so toProductId runs each time the request
         // builder iterates it, while the handler receives the original product objects.
         return this.strategy.load(new DataHandlers.SkincareProductCacheStrategy(this.products), this.execute(RequestBuilderHelper.fetchPromoByGuids(Collections2.transform(this.products, product -> toProductId(product)))));
      }

      private static String toProductId(BrandCatalogResponse.ProductRef product) {
         // A null element fails here, while the id view is being iterated, not when the request
         // object is constructed.
         Preconditions2.checkNotNull(product);
         return product.getProductId();
      }
   }

   public static class FetchItemIdsByCollection extends BaseRequest<rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandListResponse> {
      private final Collection<BrandCatalogResponse.BrandItem> brands;

      public FetchItemIdsByCollection(Collection<BrandCatalogResponse.BrandItem> brands) {
         this.brands = brands;
      }

      @Override
      public Single<rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandListResponse> toObservable() {
         // As in FetchItemsByCollection, the ids form a lazy view over the brands, while
         // SkincareBrandCacheStrategy receives the brand objects themselves.
         return this.strategy.load(new DataHandlers.SkincareBrandCacheStrategy(this.brands), this.execute(RequestBuilderHelper.fetchPromoByIds(Collections2.transform(this.brands, brand -> toBrandId(brand)))));
      }

      private static String toBrandId(BrandCatalogResponse.BrandItem brand) {
         // A null brand in the collection throws at this point during iteration of the id view.
         Preconditions2.checkNotNull(brand);
         return brand.getBrandId();
      }
   }

   public static class FetchStateItems extends BaseRequest<BrandCatalogResponse> {
      @Override
      public Single<BrandCatalogResponse> toObservable() {
         // Takes no arguments; SkincareDataListHandler handles the response returned by
         // fetchPromoList.
         return this.strategy.load(new DataHandlers.SkincareDataListHandler(), this.execute(RequestBuilderHelper.fetchPromoList()));
      }
   }

   public static class FetchNotifications extends BaseRequest<SkincareListResponse> {
      @Override
      public Single<SkincareListResponse> toObservable() {
         // Takes no arguments; SkincareStatusHandler handles the response returned by
         // fetchPromoAd.
         return this.strategy.load(new DataHandlers.SkincareStatusHandler(), this.execute(RequestBuilderHelper.fetchPromoAd()));
      }
   }

   public static class FetchBannerAd extends BaseRequest<ObjectListResponse> {
      private final BannerUtils.BannerAdUnitType adUnitType;
      private final String placement;

      /**
       * Neither argument is checked; a null ad unit type fails only in toObservable, where getType
       * is called on it.
       */
      public FetchBannerAd(BannerUtils.BannerAdUnitType adUnitType, String placement) {
         this.adUnitType = adUnitType;
         this.placement = placement;
      }

      @Override
      public Single<ObjectListResponse> toObservable() {
         // The placement reaches only the cache handler, next to the unit's type string, and the
         // banner task itself is built from the ad unit type alone.
         return this.strategy.load(new DataHandlers.BannerCacheStrategy(this.adUnitType.getType(), this.placement), this.execute(BannerRequest.createBannerTask(this.adUnitType)));
      }
   }

   public static final class FetchLookBannerAd extends BaseRequest<ShopTheLookResponse> {
      private final PeriodicCache cache;
      private final String type;
      private final boolean flagOne;
      private final boolean flagTwo;

      public FetchLookBannerAd(PeriodicCache cache, boolean forceRefreshCache) {
         // Uses the type "look" with loginRequired false, leaving only the refresh flag to the
         // caller.
         this(cache, "look", false, forceRefreshCache);
      }

      public FetchLookBannerAd(PeriodicCache cache, String menuItemId, boolean loginRequired, boolean forceRefreshCache) {
         this.cache = Preconditions2.checkNotNull(cache);
         this.type = Preconditions2.checkNotNull(menuItemId);
         this.flagOne = loginRequired;
         this.flagTwo = forceRefreshCache;
      }

      @Override
      public Single<ShopTheLookResponse> toObservable() {
         // The PeriodicCache goes only to the handler, while the type and both flags shape the
         // content request.
         return this.strategy.load(new DataHandlers.PrimaryModelJsonHandler(this.cache), this.execute(RequestBuilderHelper.fetchContentByType(this.type, this.flagOne, this.flagTwo)));
      }
   }

   public static final class FetchLookTemplates extends BaseRequest<ButtonPostResponse> {
      private final PeriodicCache cache;

      public FetchLookTemplates(PeriodicCache cache) {
         this.cache = Preconditions2.checkNotNull(cache);
      }

      @Override
      public Single<ButtonPostResponse> toObservable() {
         // Hands the required PeriodicCache to SecondaryModelJsonHandler; the store-names request
         // takes no arguments.
         return this.strategy.load(new DataHandlers.SecondaryModelJsonHandler(this.cache), this.execute(RequestBuilderHelper.fetchStoreNames()));
      }
   }

   public static final class FetchLookList extends BaseRequest<ShoppingLinkResponse> {
      private final PeriodicCache cache;

      public FetchLookList(PeriodicCache cache) {
         this.cache = Preconditions2.checkNotNull(cache);
      }

      @Override
      public Single<ShoppingLinkResponse> toObservable() {
         // Hands the required PeriodicCache to TertiaryModelJsonHandler; the regional section
         // request takes no arguments.
         return this.strategy.load(new DataHandlers.TertiaryModelJsonHandler(this.cache), this.execute(RequestBuilderHelper.fetchRegionalSection()));
      }
   }

   public static final class FetchPagedMakeupItems extends BaseRequest<Collection<BeautyFilm>> {
      private final ApiResponse response;
      private final long id;
      private final int start;
      private final int count;

      public FetchPagedMakeupItems(ApiResponse response, long statusId, int start, int count) {
         this.response = Preconditions2.checkNotNull(response);
         this.id = statusId;
         this.start = start;
         this.count = count;
      }

      @Override
      public Single<Collection<BeautyFilm>> toObservable() {
         // The ApiResponse reaches only the film list handler; id, start and count go to both the
         // handler and the paged request, so both describe the same page, e.g. start 20 and count
         // 10.
         return this.strategy.load(new DataHandlers.FilmListCacheStrategy(this.response, this.id, this.start, this.count), this.execute(RequestBuilderHelper.fetchPagedEntriesById(this.id, this.start, this.count)));
      }
   }

   public static final class FetchMakeupPage extends BaseRequest<CategoryListResponse> {
      private final ApiResponse response;
      private final int start;
      private final int count;

      public FetchMakeupPage(ApiResponse response, int start, int count) {
         this.response = Preconditions2.checkNotNull(response);
         this.start = start;
         this.count = count;
      }

      @Override
      public Single<CategoryListResponse> toObservable() {
         // Here start and count shape only the request, and the handler gets just the ApiResponse,
         // so different pages share the same handler input.
         return this.strategy.load(new DataHandlers.CategoryListCacheStrategy(this.response), this.execute(RequestBuilderHelper.fetchPagedEntries(this.start, this.count)));
      }
   }

   public static final class FetchByPathList extends BaseRequest<ItemListResponse> {
      private final List<String> paths;
      private final PeriodicCache cache;
      /**
       * Defaults to true; setUseCache must be called before toObservable, where the flag is read
       * and passed to the request builder rather than to the cache handler.
       */
      private boolean useCache = true;

      public FetchByPathList(List<String> paths, PeriodicCache cache) {
         this.paths = Preconditions2.checkNotNull(paths);
         this.cache = Preconditions2.checkNotNull(cache);
      }

      public FetchByPathList setUseCache(boolean useCache) {
         this.useCache = useCache;
         return this;
      }

      @Override
      public Single<ItemListResponse> toObservable() {
         return this.strategy.load(new DataHandlers.QuaternaryModelJsonHandler(this.cache), this.execute(RequestBuilderHelper.fetchAdUnits(this.paths, this.useCache)));
      }
   }

   public static final class FetchTemplateIds extends BaseRequest<List<String>> {
      @Override
      public Single<List<String>> toObservable() {
         // Takes no arguments; LauncherCardCacheStrategy handles the list returned by
         // fetchLauncherFeed.
         return this.strategy.load(new DataHandlers.LauncherCardCacheStrategy(), this.execute(RequestBuilderHelper.fetchLauncherFeed()));
      }
   }

   public static final class FetchTimestamped extends BaseRequest<CustomerListResponse> {
      private final long id;

      public FetchTimestamped(long menuId) {
         this.id = menuId;
      }

      @Override
      public Single<CustomerListResponse> toObservable() {
         // The id is given only to CustomerStatusHandler; the menu request takes no arguments, so
         // the network call is the same for every id.
         return this.strategy.load(new DataHandlers.CustomerStatusHandler(this.id), this.execute(RequestBuilderHelper.fetchMenuResponse()));
      }
   }

   public static final class FetchLongKey extends BaseRequest<SystemNoticeResponse> {
      private final long id;

      public FetchLongKey(long custId) {
         this.id = custId;
      }

      @Override
      public Single<SystemNoticeResponse> toObservable() {
         // As with FetchTimestamped, the id goes only to LuxuryStatusHandler, and
         // fetchSystemNotices is sent without it.
         return this.strategy.load(new DataHandlers.LuxuryStatusHandler(this.id), this.execute(RequestBuilderHelper.fetchSystemNotices()));
      }
   }

   public static final class FetchCollectionResult extends BaseRequest<CustomerInfoResponse> {
      private final Collection<String> ids;

      public FetchCollectionResult(Collection<String> ids) {
         this.ids = ids;
      }

      @Override
      public Single<CustomerInfoResponse> toObservable() {
         // Built only to obtain the URL used as the cache key; the request that is sent comes from
         // fetchCustomerInfo with the same ids.
         HttpRequest request = CustomerInfoRequests.requestSupplier(this.ids).get();
         return this.strategy.load(new DataHandlers.ProductIdCacheStrategy(request.buildUrl()), this.execute(RequestBuilderHelper.fetchCustomerInfo(this.ids)));
      }
   }

   public static final class FetchDefaultConfig extends BaseRequest<ColorCodeResponse> {
      @Override
      public Single<ColorCodeResponse> toObservable() {
         return this.strategy.load(new DataHandlers.MakeupMetadataHandler(), this.execute(RequestBuilderHelper.fetchLocaleResponse()));
      }
   }

   public static class FetchMakeupItemsPaged extends BaseRequest<MakeupItemListResponse> {
      private final long id;
      private final int start;
      private final int count;
      private final GetMakeupItemList.Order order;

      public FetchMakeupItemsPaged(long categoryId, int start, int count, GetMakeupItemList.Order order) {
         this.id = categoryId;
         this.start = start;
         this.count = count;
         this.order = Preconditions2.checkNotNull(order);
      }

      @Override
      public Single<MakeupItemListResponse> toObservable() {
         RequestTask.RequestTaskBuilder<MakeupItemListResponse> requestBuilder = RequestBuilderHelper.fetchMakeupItemList(this.id, this.start, this.count, this.order);
         // This task is built once, only to read its URL for the handler key; execute later builds
         // its own task from the same builder when the Single is subscribed.
         RequestTask task = requestBuilder.build();
         return this.strategy.load(new DataHandlers.MakeupItemListHandler(task.buildRequest().buildUrl()), this.execute(requestBuilder));
      }
   }

   public static class FetchPagedByDate extends BaseRequest<NoticeListResponse> {
      private final Date since;
      private final int count;
      /**
       * Never changed by any code in the class, so every request asks for pages of 15.
       */
      private int pageSize = 15;

      public FetchPagedByDate(Date since, int count) {
         this.since = since;
         this.count = count;
      }

      @Override
      public Single<NoticeListResponse> toObservable() {
         // The builder is created twice with identical arguments, once here to derive the
         // handler's URL key and once in the next line for execute.
         HttpRequest request = RequestBuilderHelper.fetchItemsSince(this.since, this.count, this.pageSize).build().buildRequest();
         return this.strategy.load(new DataHandlers.NoticeDataHandler(request.buildUrl()), this.execute(RequestBuilderHelper.fetchItemsSince(this.since, this.count, this.pageSize)));
      }
   }

   public static class FetchMakeupByGuids extends BaseRequest<List<MakeupItemMetadata>> {
      private final Collection<String> guids;
      private final boolean flagOne;
      private final boolean flagTwo;

      public FetchMakeupByGuids(Collection<String> guids) {
         // Both flags default to false; the two-argument form leaves only loadExtraInfo false.
         this(guids, false, false);
      }

      public FetchMakeupByGuids(Collection<String> guids, boolean loadHierarchy) {
         this(guids, loadHierarchy, false);
      }

      public FetchMakeupByGuids(Collection<String> guids, boolean loadHierarchy, boolean loadExtraInfo) {
         this.guids = Preconditions2.checkNotNull(guids);
         this.flagOne = loadHierarchy;
         this.flagTwo = loadExtraInfo;
      }

      @Override
      public Single<List<MakeupItemMetadata>> toObservable() {
         // The request always passes true and Relation.NONE, and only the two flags vary; the
         // handler receives just the GUIDs.
         return this.strategy.load(new DataHandlers.MakeupItemMetadataStrategy(this.guids), this.execute(RequestBuilderHelper.fetchMakeupItemsByGuids(this.guids, true, GetMakeupItemByGuids.Relation.NONE, this.flagOne, this.flagTwo)));
      }
   }

   public static class FetchMakeupItemsByTree extends BaseRequest<List<MakeupItemMetadata>> {
      private final List<MakeupItemTreeManager.ChildItem> items;

      public FetchMakeupItemsByTree(List<MakeupItemTreeManager.ChildItem> items) {
         this.items = items;
      }

      @Override
      public Single<List<MakeupItemMetadata>> toObservable() {
         // A raw lazy view of the items' Long ids: the request builder reads ids through it, while
         // the tree handler receives the full item list.
         Collection ids = Collections2.transform(this.items, new Function<MakeupItemTreeManager.ChildItem, Long>() {
            @Override
            public Long apply(MakeupItemTreeManager.ChildItem item) {
               return item.id;
            }
         });
         return this.strategy.load(new DataHandlers.MakeupItemTreeCacheStrategy(this.items), this.execute(RequestBuilderHelper.fetchItemsByIds(ids)));
      }
   }

   public static class FetchMakeupItemsByTreeIds extends BaseRequest<List<MakeupCategory>> {
      private final List<MakeupItemTreeManager.CategoryItem> categories;

      public FetchMakeupItemsByTreeIds(List<MakeupItemTreeManager.CategoryItem> items) {
         this.categories = items;
      }

      @Override
      public Single<List<MakeupCategory>> toObservable() {
         // Same lazy id view as in FetchMakeupItemsByTree, built here over category items instead
         // of child items.
         Collection ids = Collections2.transform(this.categories, new Function<MakeupItemTreeManager.CategoryItem, Long>() {
            @Override
            public Long apply(MakeupItemTreeManager.CategoryItem item) {
               return item.id;
            }
         });
         return this.strategy.load(new DataHandlers.CategoryTreeCacheStrategy(this.categories), this.execute(RequestBuilderHelper.fetchCategories(ids)));
      }
   }

   public static class FetchPagedResults extends FetchResults {
      public FetchPagedResults(List<String> names) {
         super(names);
      }

      @Override
      public Single<ItemMapResponse> toObservable() {
         HttpRequest request = NamesRequests.namesRequest(this.names).get();
         // Ignores this.strategy and always uses ALWAYS_NETWORK, so this subclass differs from
         // FetchResults only in strategy; setStrategy has no effect on it.
         return CacheStrategies.Strategy.ALWAYS_NETWORK.load(new DataHandlers.DownloadItemDataHandler(request.buildUrl()), this.execute(RequestBuilderHelper.fetchNamedItems((Collection)this.names)));
      }
   }

   public static class FetchResults extends BaseRequest<ItemMapResponse> {
      /**
       * Protected so that FetchPagedResults can build the same names request and cache key.
       */
      protected final List<String> names;

      public FetchResults(List<String> names) {
         this.names = names;
      }

      @Override
      public Single<ItemMapResponse> toObservable() {
         // The names request is built once, only for the URL that keys DownloadItemDataHandler;
         // fetchNamedItems builds the request that is sent.
         HttpRequest request = NamesRequests.namesRequest(this.names).get();
         return this.strategy.load(new DataHandlers.DownloadItemDataHandler(request.buildUrl()), this.execute(RequestBuilderHelper.fetchNamedItems((Collection)this.names)));
      }
   }

   public static class FetchItemsByType extends BaseRequest<GetTreeResponse> {
      private final String key;
      private final long id;
      private final MakeupItemTreeManager.DisplayMakeupType displayType;

      public FetchItemsByType(String key, long id, MakeupItemTreeManager.DisplayMakeupType type) {
         this.key = key;
         this.id = id;
         this.displayType = type;
      }

      @Override
      public Single<GetTreeResponse> toObservable() {
         // The display type goes to both the tree handler and the request, while the key and id
         // are used only by the request.
         return this.strategy.load(new DataHandlers.TreeDataHandler(this.displayType), this.execute(RequestBuilderHelper.fetchBrandMakeupItems(this.key, this.id, this.displayType)));
      }
   }

   public static class FetchDefaultVersion extends BaseRequest<ApiResponse> {
      @Override
      public Single<ApiResponse> toObservable() {
         // Takes no arguments; StatusDataHandler handles the response returned by fetchConfigData.
         return this.strategy.load(new DataHandlers.StatusDataHandler(), this.execute(RequestBuilderHelper.fetchConfigData()));
      }
   }

   public static final class FetchResultPages extends BaseRequest<GetResultPagesResponse> {
      private final Collection<String> ids;

      public FetchResultPages(Collection<String> ids) {
         this.ids = ids;
      }

      @Override
      public Single<GetResultPagesResponse> toObservable() {
         // The same id collection, unchecked, goes to ResultPagesCacheStrategy and to
         // fetchResultPages.
         return this.strategy.load(new DataHandlers.ResultPagesCacheStrategy(this.ids), this.execute(RequestBuilderHelper.fetchResultPages(this.ids)));
      }
   }

   // Minimal response body, only the status field is read.
   @TypeMarker
   private static final class StatusEnvelope {
      private final String status;

      private StatusEnvelope() {
         // Gson uses this no-argument constructor, so a body without a status key leaves the empty
         // default, which logFailure then reports as a wrong status.
         this.status = "";
      }
   }

   /**
    * Shared base of every request above; each subclass supplies toObservable, and all of them run
    * their builders through execute.
    */
   public abstract static class BaseRequest<T> extends DownloadRequest<T> {
      final <NetworkResponse> Single<NetworkResponse> execute(final RequestTask.RequestTaskBuilder<NetworkResponse> builder) {
         // Deferring means nothing is configured or sent until subscription, and each new
         // subscription configures the same builder again and builds a fresh task.
         return Single.defer(new Callable<SingleSource<? extends NetworkResponse>>() {
            @Override
            public SingleSource<? extends NetworkResponse> call() throws Exception {
               // Priority is read at subscription time, so a setPriority call made after
               // toObservable but before subscribe still takes effect.
               builder.setPriority(BaseRequest.this.priority);
               // The activity is only applied when one is set; with none, the builder keeps
               // whatever activity it already had.
               if(BaseRequest.this.activity != null) {
                  builder.setActivity(BaseRequest.this.activity);
               }

               // Every request shares the NetworkTaskManagerProvider instance and the static io
               // scheduler, regardless of any subscribeOn the caller adds.
               return builder.buildRx(NetworkTaskManagerProvider.getInstance(), MakeupApi.ioScheduler);
            }
         });
      }
   }
}
