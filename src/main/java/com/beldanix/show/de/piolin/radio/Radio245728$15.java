/*
 * Listener for one metadata download of val$item: each result is passed with the item to the outer
 * Radio245728, and only for error codes -3 and -1 is the error string kept in lastBadHtml.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245728$15 implements MetadataTask.DownloadListener2
{
	
	final Radio245728 this$0;
	final AudioItem val$item;
	
	@Override
	public final void onError(String s, int code)
	{
		if(code == -3 || code == -1)
			this$0.lastBadHtml = s;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		Radio245728.access$3100(this$0, val$item, downloadresult);
	}

	Radio245728$15(Radio245728 radio, AudioItem audioitem)
	{
		super();
		this.this$0 = radio;
		this.val$item = audioitem;
	}
}
