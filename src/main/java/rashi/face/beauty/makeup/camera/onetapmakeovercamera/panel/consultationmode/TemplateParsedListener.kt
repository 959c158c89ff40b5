/*
 * Records which downloaded look id belongs to a response look id once the downloaded template has
 * been parsed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import com.pf.common.utility.CollectionUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache

class TemplateParsedListener(private val lookId: String) : DownloadMakeupHelper.ParsingListener {
    override fun onFinishedParsing(result: TemplateUtils.ParseResult?) {
        // A missing result or an empty look list records no mapping, so the response id keeps
        // resolving to itself or to an earlier mapping.
        val r = result ?: return
        if (CollectionUtils.isEmpty(r.lookInfos)) {
            return
        }

        // Only the first parsed look is used; any later entries in lookInfos are ignored.
        val look = result.lookInfos[0]
        val downloadedLookId = look.guid
        AiBaImageCache.mapResponseToLook(lookId, downloadedLookId)
    }
}
