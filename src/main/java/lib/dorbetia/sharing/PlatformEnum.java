package lib.dorbetia.sharing;

/**
 * Ordinals are the ids passed to ShareUtil, so reordering changes which platform an id selects.
 */
public enum PlatformEnum {
	Twitter, WhatsApp, Snapchat
}
