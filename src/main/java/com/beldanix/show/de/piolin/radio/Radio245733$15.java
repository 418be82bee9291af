/*
 * Listener for one AudioItem's metadata download. A result is passed with the item to
 * Radio245733.access$3100 on its owner. An error sets owner.errorMessage to the user message only
 * for codes -3 and -1 and ignores all other codes.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245733$15 implements MetadataTask.DownloadListener2 {

    final Radio245733 owner;
    final AudioItem item;

    Radio245733$15(Radio245733 superInstance, AudioItem audioItem) {
        owner = superInstance;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        Radio245733.access$3100(owner, item, downloadResult);
    }

    @Override
    public final void onError(String userMessage, int superCode) {
        if ((superCode == -3) ||
                (superCode == -1)) {
            owner.errorMessage = userMessage;
        }
    }
}
