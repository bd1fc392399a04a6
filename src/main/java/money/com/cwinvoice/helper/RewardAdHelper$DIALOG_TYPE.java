package money.com.cwinvoice.helper;

/**
 * Two dialog kinds, told apart only by name; no data is attached.
 */
public enum RewardAdHelper$DIALOG_TYPE {
	COME_NEXT_DAY,
	COME_NEXT_SIX_HOUR
}
