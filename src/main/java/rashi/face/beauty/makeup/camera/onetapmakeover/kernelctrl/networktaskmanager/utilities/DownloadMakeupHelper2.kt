/*
 * Downloads makeup templates and palettes by guid, looks up SKU guids, and returns the downloaded
 * items as one result. download() runs the template and palette downloads side by side, then the
 * SKU lookups, then clears the deleted marks on whatever was found. downloadTemplates() records
 * each new task in downloadHandles and every download it starts or reuses in activeHandles, both
 * under the instance lock. The zip step runs the recorded handles once both download lists finish.
 * The cancelled flag, set by checkAllDone(), is checked between the stages and before each
 * download is started.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities

import android.support.v4.util.Pair
import com.google.common.collect.Lists
import com.pf.common.network.Download
import com.pf.common.network.DownloadKey
import com.pf.common.network.Pair2
import com.pf.common.network.Downloads
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.Singles
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.Scheduler
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuResult
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi

class DownloadMakeupHelper2 private constructor(builder: Builder) {
    /**
     * Written under the instance lock in checkAllDone() but read without it between pipeline
     * stages, so it must stay volatile.
     */
    @Volatile
    private var cancelled = false
    /**
     * Holds one persister for each newly built download task, not for reused ones; download() runs
     * them after both download lists complete.
     */
    private val downloadHandles: ArrayList<DownloadMakeupHelper.StartAction> = Lists.newArrayList()
    /**
     * Every download started or reused by this helper, so checkAllDone() can cancel them; a
     * concurrent set because the lock guards adding but not all reads.
     */
    private val activeHandles = CopyOnWriteArraySet<Download>()
    private val templateGuids: List<String>
    private val paletteGuids: List<String>
    private val skuGuids: List<String>
    private val priority: NetworkTaskManager.TaskPriority
    private val forceReload: Boolean

    /**
     * Collects guids and settings before build(); the lists are handed to the helper by reference,
     * not copied.
     */
    class Builder {
        val templateGuids: MutableList<String> = ArrayList()
        val paletteGuids: MutableList<String> = ArrayList()
        val skuGuids: MutableList<String> = ArrayList()
        /**
         * Defaults to NORMAL and can only be changed inside Builder; it is applied to the metadata
         * fetch and to each new download task.
         */
        var priority = NetworkTaskManager.TaskPriority.NORMAL
            private set
        /**
         * Passed to setIncludeHidden on each new download task.
         */
        var forceReload = false
            private set

        fun addTemplateGuids(guids: List<String>): Builder {
            templateGuids.addAll(guids)
            return this
        }

        fun addPaletteGuids(guids: List<String>): Builder {
            paletteGuids.addAll(guids)
            return this
        }

        fun addSkuGuids(guids: List<String>): Builder {
            skuGuids.addAll(guids)
            return this
        }

        /**
         * The helper keeps these same list objects, so guids added to the builder after build()
         * still show up in the helper.
         */
        fun build(): DownloadMakeupHelper2 {
            return DownloadMakeupHelper2(this)
        }
    }

    init {
        templateGuids = builder.templateGuids
        paletteGuids = builder.paletteGuids
        skuGuids = builder.skuGuids
        priority = builder.priority
        forceReload = builder.forceReload
    }

    /**
     * Fails with IllegalArgumentException only when all three guid lists are empty; an empty
     * template or palette list alone gives an empty list for that branch.
     */
    fun download(progress: Consumer<Pair2.ProgressPair>?, scheduler: Scheduler?): Single<DownloadResult> {
        if (CollectionUtils.isEmpty(templateGuids) && CollectionUtils.isEmpty(paletteGuids) && CollectionUtils.isEmpty(
                skuGuids
            )
        ) {
            return Single.error(
                IllegalArgumentException("guid is empty")
            )
        }
        // The first list is built with inner-file checking on (templates) and the second with it
        // off (palettes); zip waits for both and fails if either fails.
        return Single.zip(
            downloadTemplates(templateGuids, true, progress, scheduler),
            downloadTemplates(paletteGuids, false, progress, scheduler)
        ) { items1: List<DownloadItemInfo>, items2: List<DownloadItemInfo> ->
            if (cancelled) throw CancellationException()
            // Runs the persisters only here, once both downloads have finished, so a cancelled or
            // failed run never reaches this step.
            for (handle in downloadHandles) {
                handle.execute()
            }
            // Copied into a new list so the order stays templates first, then palettes.
            val list: MutableList<DownloadItemInfo> = java.util.ArrayList(items1)
            list.addAll(items2)
            for (info in list) {
                val guid: String = info.guid
                // Only looks of type USERMADE are saved again through TemplateHelper.
                if (PanelDataCenter.getLook(guid) === PanelDataCenter.LookType.USERMADE) {
                    TemplateHelper.saveTemplate(guid)
                }
            }
            list
        }
            .flatMap(Function<List<DownloadItemInfo>, Single<Pair<List<DownloadItemInfo>, List<String>>>> { downloadedItemInfos ->
                if (cancelled) throw CancellationException()
                // The SKU lookups start only after the downloads, and their guids are paired with
                // the downloaded items for the next stage.
                fetchSkuGuids()
                    .flatMap(Function<List<String>, Single<Pair<List<DownloadItemInfo>, List<String>>>> { skuIds ->
                        Single.just(
                            Pair.create(
                                downloadedItemInfos,
                                skuIds
                            )
                        )
                    })
            })
            .flatMap(Function<Pair<List<DownloadItemInfo>, List<String>>, Single<DownloadResult>> { pair ->
                if (cancelled) throw CancellationException()
                // The result is always marked complete, because DownloadResultMapper passes true.
                markDownloadedItems(pair)
                    .map(Function<List<DownloadItemInfo>, DownloadResult> { DownloadResultMapper.toDownloadResult(it) })
            })
    }

    /**
     * Calls cancel() on every active download, not stopping at the first, and sets cancelled only
     * if at least one call returned true. It returns the flag, which may already have been true
     * before this call.
     */
    fun checkAllDone(): Boolean {
        var anyDone = false
        synchronized(this) {
            for (download in activeHandles) {
                // cancel() is put first so it still runs after anyDone becomes true.
                anyDone = download.cancel() || anyDone
            }
            if (anyDone) {
                cancelled = true
            }
        }
        return cancelled
    }

    /**
     * Holds the items from one download() run and a completion flag.
     */
    class DownloadResult(downloadItemInfos: List<DownloadItemInfo>, complete: Boolean) {
        val downloadItemInfos: List<DownloadItemInfo>
        val complete: Boolean

        init {
            this.downloadItemInfos = downloadItemInfos
            this.complete = complete
        }
    }

    /**
     * Clears the deleted mark on each downloaded guid that appears in the parsed looks, palettes
     * or patterns, and on the fetched SKU guids. It then emits the same item list.
     */
    private fun markDownloadedItems(pair: Pair<List<DownloadItemInfo>, List<String>>): Single<List<DownloadItemInfo>> {
        val downloadedItemInfos = pair.first
        val skuGuids = pair.second
        val templateHits: MutableList<String> = ArrayList()
        val paletteHits: MutableList<String> = ArrayList()
        val patternHits: MutableList<String> = ArrayList()
        // Sort each downloaded guid by whether it was found among the looks, palettes or patterns.
        if (downloadedItemInfos != null) {
            for (info in downloadedItemInfos) {
                val guid: String = info.guid
                for (processResult in info.processResults) {
                    // Guids are compared ignoring case, so a guid "ABC" matches a look whose guid
                    // is "abc". A guid is added once for each parse result that contains it, so a
                    // hit list can hold repeats.
                    if (processResult.lookInfos.any { guid.equals(it.guid, ignoreCase = true) }) {
                        templateHits.add(guid)
                    }
                    if (processResult.paletteInfos.any { guid.equals(it.guid, ignoreCase = true) }) {
                        paletteHits.add(guid)
                    }
                    if (processResult.patternInfos.any { guid.equals(it.guid, ignoreCase = true) }) {
                        patternHits.add(guid)
                    }
                }
            }
        }
        // unmarkDeleted is turned into a Single with toSingleDefault, so the item list is emitted
        // only after it completes, and any error it raises ends the pipeline.
        return PanelDataCenter.unmarkDeleted(
            templateHits,
            paletteHits,
            patternHits,
            skuGuids
        ).toSingleDefault(downloadedItemInfos)
    }

    /**
     * Pairs a guid with the parse results of its download and the finished file report.
     */
    class DownloadItemInfo(
        guid: String,
        processResults: List<TemplateUtils.ParseResult>,
        completeReport: Pair2.FilePair
    ) {
        val guid: String
        val processResults: List<TemplateUtils.ParseResult>
        val completeReport: Pair2.FilePair

        init {
            this.guid = guid
            this.processResults = processResults
            this.completeReport = completeReport
        }
    }

    /**
     * Fetches metadata for the guids, validates it, then starts or reuses one download per
     * metadata item and combines their results into one list.
     */
    private fun downloadTemplates(
        guids: List<String>,
        isTemplate: Boolean,
        progress: Consumer<Pair2.ProgressPair>?,
        scheduler: Scheduler?
    ): Single<List<DownloadItemInfo>> {
        if (CollectionUtils.isEmpty(guids)) {
            return Single.just(
                emptyList()
            )
        }
        // Metadata is requested with the helper's priority; validation and task setup then run on
        // the computation scheduler.
        return MakeupApi.FetchMakeupByGuids(guids, false, true).setPriority(priority)
            .toObservable()
            .observeOn(Schedulers.computation())
            .map(Function<List<MakeupItemMetadata>, List<MakeupItemMetadata>> { MetadataValidator.validateMetadatas(it) })
            .map(Function<List<MakeupItemMetadata>, List<Single<DownloadItemInfo>>> { metadatas ->
                val singles: MutableList<Single<DownloadItemInfo>> = ArrayList()
                for (metadata in metadatas) {
                    // Set in both branches of the lock block below and captured by the map lambda,
                    // so each item keeps its own handle.
                    lateinit var downloadHandle: Download
                    // Holding the lock makes the cancelled check, the lookup of a running
                    // download, and the recording of the handle happen together for each guid.
                    synchronized(this) {
                        if (cancelled) throw CancellationException()
                        // Reuse a download already running for this guid, otherwise start a new one.
                        val existingDownload =
                            Downloads.getDownloader(DownloadKey.StringKey.of(metadata.guid))
                        // A download already running under the same guid key is shared, not
                        // started twice, and no new persister is added for it.
                        if (existingDownload != null) {
                            downloadHandle = existingDownload
                        } else {
                            val makeupTaskBuilder =
                                DownloadMakeupHelper.MakeupDownloadBuilder.forMetadata(metadata)
                                    .setPriority(priority)
                            // Uses the guid as the key, so a later call for the same guid can find
                            // this task through getDownloader. The database insert is turned off
                            // here.
                            downloadHandle = makeupTaskBuilder.setKey(
                                DownloadKey.StringKey.of(
                                    metadata.guid
                                )
                            )
                                .setCheckInnerFiles(isTemplate)
                                .setGuid(metadata.guid)
                                .setIncludeHidden(forceReload)
                                .setInsertIntoDb(false)
                                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION)
                                .build()

                            // build must return a MakeupDownloadTask here, or this cast
                            // throws ClassCastException.
                            downloadHandles.add(
                                DownloadMakeupHelper.TaskPersister(
                                    downloadHandle as DownloadMakeupHelper.MakeupDownloadTask
                                )
                            )
                        }
                        // Added for both new and reused downloads, so checkAllDone() can cancel
                        // either kind.
                        activeHandles.add(downloadHandle)
                    }
                    singles.add(
                        downloadHandle.observe(progress, scheduler)
                            .observeOn(Schedulers.computation())
                            .map(Function<Pair2.FilePair, DownloadItemInfo> { completeReport ->
                                val guid: String = (completeReport.key as DownloadKey.StringKey).value
                                // A multi-item task adds all its parsed templates; any other
                                // handle is read as a single MakeupDownloadTask and wrapped as a
                                // one-element list.
                                if (downloadHandle is DownloadMakeupHelper.MultiItemDownloadTask) {
                                    DownloadItemInfo(
                                        guid,
                                        (downloadHandle as DownloadMakeupHelper.MultiItemDownloadTask).templates,
                                        completeReport
                                    )
                                } else {
                                    val parsedTemplate =
                                        (downloadHandle as DownloadMakeupHelper.MakeupDownloadTask).parsedTemplate
                                    DownloadItemInfo(
                                        guid,
                                        listOf(parsedTemplate),
                                        completeReport
                                    )
                                }
                            })
                    )
                }
                singles
            })
            .flatMap(Function<List<Single<DownloadItemInfo>>, Single<List<DownloadItemInfo>>> { SinglesListMapper.zipSingles(it) })
    }

    /**
     * With no SKU guids it emits an empty list at once; otherwise it runs one query for each guid
     * and combines them through Singles.successfulAsList.
     */
    private fun fetchSkuGuids(): Single<List<String>> {
        if (CollectionUtils.isEmpty(skuGuids)) {
            return Single.just(emptyList())
        }
        val list = ArrayList<Single<String>>()
        for (skuGuid in skuGuids) {
            list.add(fetchSkuGuid(skuGuid))
        }
        return Singles.successfulAsList(list)
    }

    /**
     * Each query asks for high priority, ignores status, includes hidden items, is exclusive, and
     * uses the MAKEUP_COLLECTION group.
     */
    private fun fetchSkuGuid(skuGuid: String): Single<String> {
        val config: SkuConfig = SkuConfig.SkuRequestBuilder()
            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
            .setIgnoreStatus(true)
            .setIncludeHidden(true)
            .setExclusive(true)
            .setGroup("MAKEUP_COLLECTION")
            .build()
        // singleOrError fails the lookup if the query emits nothing or emits more than one result.
        return SkuManager.getInstance().querySku(config, skuGuid)
            .map(Function<SkuResult<String>, String> { SkuResultExtractor.extractResult(it) })
            .singleOrError()
            .observeOn(Schedulers.computation())
    }

    private object DownloadResultMapper {
        fun toDownloadResult(downloadedItemInfos: List<DownloadItemInfo>): DownloadResult {
            return DownloadResult(downloadedItemInfos, true)
        }
    }

    private object MetadataValidator {
        /**
         * An empty response throws TemplateNotFoundException, and any item with state 2 throws
         * TemplateVersionTooLowException. Either one fails the whole batch.
         */
        fun validateMetadatas(metadatas: List<MakeupItemMetadata>): List<MakeupItemMetadata> {
            if (metadatas.size <= 0) {
                throw YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero")
            }
            for (metadata in metadatas) {
                if (metadata.state == 2) {
                    throw YMKNetworkAPI.TemplateVersionTooLowException()
                }
            }
            return metadatas
        }
    }

    private object SinglesListMapper {
        /**
         * Combines the per-item download results into one list through Singles.successfulAsList.
         */
        fun zipSingles(singles: List<Single<DownloadItemInfo>>): Single<List<DownloadItemInfo>> {
            return Singles.successfulAsList(singles)
        }
    }

    private object SkuResultExtractor {
        /**
         * Returns whatever SkuResult.get() gives for this query.
         */
        fun extractResult(result: SkuResult<String>): String {
            return result.get()
        }
    }
}
