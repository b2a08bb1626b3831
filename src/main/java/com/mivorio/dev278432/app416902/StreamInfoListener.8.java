/*
 * Passes stream-info download results to the activity. Loaded metadata goes to
 * Radio83238.showTrackInfo together with the item. On error codes -3 or -1 the last downloaded
 * content is kept in the activity's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev278432.app416902;

final class StreamInfoListener implements StreamInfoTask.DownloadListener2
{
    StreamInfoListener(final Radio83238 activity, final AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(final StreamMetadata streamInfo)
    {
        Radio83238.showTrackInfo(owner, item, streamInfo);
    }

    @Override
    public final void onDownloadError(final String lastContent,
            final int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1))
            this.owner.lastBadHtml = lastContent;
    }

    final Radio83238 owner;

    final AudioItem item;
}
