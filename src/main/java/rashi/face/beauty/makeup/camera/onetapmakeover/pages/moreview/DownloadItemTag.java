/*
 * Per-item state carried as a grid item's tag: its position, template id and download state. The
 * looks panel reads it to match callback metadata against the template id and to choose the action
 * button's text.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

public class DownloadItemTag
{
    private int position;
    private Long templateId;
    private DownloadGridItem.DownloadState state;

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public Long getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(Long templateId)
    {
        this.templateId = templateId;
    }

    public DownloadGridItem.DownloadState getState()
    {
        return state;
    }

    public void setState(DownloadGridItem.DownloadState state)
    {
        this.state = state;
    }
}
