/*
 * Declaration order fixes ordinal() and values(): COME_NEXT_DAY is 0 and COME_NEXT_SIX_HOUR is 1.
 */
package money.com.cwinvoice.helper;

/**
 * Two dialog kinds, told apart only by name; no data is attached.
 */
public enum RewardAdDialogType {
	COME_NEXT_DAY,
	COME_NEXT_SIX_HOUR
}
