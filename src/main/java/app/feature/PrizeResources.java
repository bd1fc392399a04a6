/*
 * Holds fixed tables of raw sound and drawable resource IDs, and maps status codes, amounts and
 * indexes onto them. Each getter turns its input into an array index, so the getters depend on the
 * order of entries in each array: reordering an array changes which resource a code yields.
 * SoundEffectPlayer preloads five of these sound arrays and uses the IDs returned here as keys
 * into its sample map.
 */
package app.feature;

import money.com.cwinvoice.R;

/**
 * 统一管理发票相关的资源映射
 */
public class PrizeResources {
    // 中奖 提示音资源映射
    public static final int[] prizeSoundIds = {
            R.raw.prize_no1,
            R.raw.prize_no2,
            R.raw.prize_no3,
            R.raw.prize_no4,

            R.raw.prize_yes1,
            R.raw.prize_yes2,
            R.raw.prize_yes3,
            R.raw.prize_yes4,

            R.raw.prize_yet,  // 8 "未对奖"

            R.raw.click,// 9"已对奖"
            R.raw.prize_outdate// 10"过期"
    };

    //  发现精彩 中奖/未中奖 提示音资源映射
    public static final int[] fmPrizeSoundIds = {
            R.raw.fm_prize_no1,
            R.raw.fm_prize_no2,
            R.raw.fm_prize_no3,
            R.raw.fm_prize_no4,
            R.raw.fm_prize_no5,
            R.raw.fm_prize_no6,
            R.raw.fm_prize_no7,
            R.raw.fm_prize_no8,

            R.raw.fm_prize_yes1,
            R.raw.fm_prize_yes2,
            R.raw.fm_prize_yes3,
            R.raw.fm_prize_yes4,

            R.raw.fm_prize_yet,  // 12 "未对奖"

            R.raw.click,// 13"已对奖"
            R.raw.fm_prize_outdate// 14"过期"
    };

    /**
     * Indexes 0 to 9 hold one clip per digit and are read by getGoogleSoundRes; index 10 is the
     * clip that playPrizeFanfare looks up directly by resource ID.
     */
    public static final int[] googleSoundIds = {
            // 号码资源id
            R.raw.google_0,
            R.raw.google_1,
            R.raw.google_2,
            R.raw.google_3,
            R.raw.google_4,
            R.raw.google_5,
            R.raw.google_6,
            R.raw.google_7,
            R.raw.google_8,
            R.raw.google_9,
            R.raw.prize
    };

    /**
     * playBonusSound picks one of these four clips per call by amount band: up to 100, up to 200,
     * up to 300, and above 300.
     */
    public static final int[] bonusSoundIds = {
            // bonus资源id
            R.raw.bonus_100,
            R.raw.bonus_200,
            R.raw.bonus_300,
            R.raw.bonus_500
    };

    // 刮刮卡 音效
    public static final int[] guaguaSoundIds = {
            // 刮刮卡资源id
            R.raw.guagua_show,
            R.raw.guagua_prize_small,
            R.raw.guagua_prize_medium,
            R.raw.guagua_prize_big,
            R.raw.guagua_sound_3
    };

    // 默认声效 中奖
    public static final int[] prizeYesSoundIds = {
            // 中奖资源id
            R.raw.prize_yes1,
            R.raw.prize_yes2,
            R.raw.prize_yes3,
            R.raw.prize_yes4
    };
    /**
     * getPrizeSoundRes picks from these for status 0, using a random index in 0..3 that comes from
     * multiplying Math.random() by 4.
     */
    public static final int[] prizeNoSoundIds = {
            // 未中奖资源id
            R.raw.prize_no1,
            R.raw.prize_no2,
            R.raw.prize_no3,
            R.raw.prize_no4
    };

    //  发现精彩 中奖/未中奖 提示音资源映射
    public static final int[] fmPrizeYesSoundIds = {
            // 发现精彩 中奖资源id
            R.raw.fm_prize_yes1,
            R.raw.fm_prize_yes2,
            R.raw.fm_prize_yes3,
            R.raw.fm_prize_yes4
    };
    /**
     * There are eight entries, matching the factor 8 in getFmPrizeSoundRes, so that factor must
     * change whenever a clip is added or removed here.
     */
    public static final int[] fmPrizeNoSoundIds = {
            // 发现精彩 未中奖资源id
            R.raw.fm_prize_no1,
            R.raw.fm_prize_no2,
            R.raw.fm_prize_no3,
            R.raw.fm_prize_no4,
            R.raw.fm_prize_no5,
            R.raw.fm_prize_no6,
            R.raw.fm_prize_no7,
            R.raw.fm_prize_no8
    };

    /**
     * getStateIconRes indexes this directly by the parsed status, so valid status strings run from
     * "0" to "11".
     */
    public static final int[] stateIconIds = {
            R.drawable.icon_state_no,
            R.drawable.icon_state_yes1,
            R.drawable.icon_state_yes2,
            R.drawable.icon_state_yes3,
            R.drawable.icon_state_yes4,
            R.drawable.icon_state_yes5,
            R.drawable.icon_state_yes6,
            R.drawable.icon_state_yes11,
            R.drawable.icon_state_yes12,
            R.drawable.icon_state_yet,
            R.drawable.icon_state_undone,
            R.drawable.icon_state_paste
    };

    /**
     * getAutocheckImageRes indexes this by the parsed status. Entries 9 to 11 repeat the no-prize
     * image, so those statuses show the same picture as 0, and entries 12 to 15 hold the cloud
     * images.
     */
    public static final int[] autocheckImageIds = {
            R.drawable.autocheck_prize_no,
            R.drawable.autocheck_prize_yes1,
            R.drawable.autocheck_prize_yes2,
            R.drawable.autocheck_prize_yes3,
            R.drawable.autocheck_prize_yes4,
            R.drawable.autocheck_prize_yes5,
            R.drawable.autocheck_prize_yes6,
            R.drawable.autocheck_prize_special,
            R.drawable.autocheck_prize_supreme,
            R.drawable.autocheck_prize_no,
            R.drawable.autocheck_prize_no,
            R.drawable.autocheck_prize_no,
            R.drawable.cloud_2000,
            R.drawable.cloud_1000000,
            R.drawable.cloud_500,
            R.drawable.cloud_800
    };

    public static final int[] guaguaBackgroundIds = {
            R.drawable.guagua_background_1,
            R.drawable.guagua_background_2,
            R.drawable.guagua_background_3,
    };
    // 刮刮卡 前台金额图片
    public static final int[] guaguaAmountImageIds = {
            R.drawable.guagua_12,
            R.drawable.guagua_15,
            R.drawable.guagua_20,
            R.drawable.guagua_30,
            R.drawable.guagua_40,
            R.drawable.guagua_50,
            R.drawable.guagua_100,
            R.drawable.guagua_500,
            R.drawable.guagua_13,
            R.drawable.guagua_18,
            R.drawable.guagua_23,
            R.drawable.guagua_25,
            R.drawable.guagua_70,
            R.drawable.guagua_85,
    };

    public static final int[] autocheckSoundIds = {
            R.raw.autocheck_checking,

            R.raw.autocheck_yes,
            R.raw.autocheck_no,
    };

    /**
     * Maps a numeric status string to an autocheck image. A non-numeric string is caught and, like
     * "0", falls through to the no-prize image, which is also what index 0 holds. Example: "8"
     * parses to 8 and returns autocheck_prize_supreme. Values outside 0..15 are not caught and
     * throw ArrayIndexOutOfBoundsException.
     */
    public static int getAutocheckImageRes(String status) {
        try {
            int sIndex = Integer.parseInt(status);

            if (sIndex !=  0) {
                return autocheckImageIds[sIndex];
            }
        } catch (NumberFormatException e) {
            // 处理无效的字符串
        }
        return R.drawable.autocheck_prize_no;
    }

    // 发现精彩音效映射
    public static int getFmPrizeSoundRes(String status) {
        int soundResId;
        // parseInt is unguarded here, so a non-numeric status passes a NumberFormatException to
        // the caller, such as playPrizeSound.
        int sIndex = Integer.parseInt(status);

        switch (sIndex) {
            case 0: // 未中奖
                // Math.random() is in [0, 1), so multiplying by 8 and truncating gives 0..7; for
                // example, 0.93 gives 7.44 and picks fm_prize_no8.
                soundResId = fmPrizeNoSoundIds[(int)(Math.random() * 8)];
                break;
            case 1: // 一等奖
            case 7: // 特等奖
            case 8: // 至尊奖
                // The top three prize codes always get the last yes clip, while codes 2 to 6 pick
                // one of the four yes clips at random.
                soundResId = R.raw.fm_prize_yes4;
                break;
            case 2: // 二等奖
            case 3: // 三等奖
            case 4: // 四等奖
            case 5: // 五等奖
            case 6: // 六等奖
                soundResId = fmPrizeYesSoundIds[(int)(Math.random() * 4)];
                break;
            case 9: // 未对奖
                soundResId = R.raw.fm_prize_yet;
                break;
            case 10: // 已对奖
                soundResId = R.raw.click;
                break;
            case 11: // 已过期
                soundResId = R.raw.fm_prize_outdate;
                break;
            default: // 其他情况使用默认映射
                // Only codes outside 0..11 reach this lookup, and they index fmPrizeSoundIds by
                // position: 12 gives fm_prize_yet, 13 gives click and 14 gives fm_prize_outdate.
                // Negatives and 15 or above throw ArrayIndexOutOfBoundsException.
                soundResId = fmPrizeSoundIds[Integer.parseInt(status)];
        }
        return soundResId;
    }

    // 中奖、未中奖的具体提示音(默认声效 male voice)
    public static int getPrizeSoundRes(String status) {
        int soundResId;
        // Follows the same shape as getFmPrizeSoundRes but uses the default set, whose no-prize
        // pool has four clips rather than eight.
        int sIndex = Integer.parseInt(status);

        switch (sIndex) {
            case 0: // 未中奖
                // Random index 0..3 over the four default no-prize clips; for example,
                // Math.random() of 0.5 gives 2 and picks prize_no3.
                soundResId = prizeNoSoundIds[(int)(Math.random() * 4)];
                break;
            case 1: // 一等奖
            case 7: // 特等奖
            case 8: // 至尊奖
                soundResId = R.raw.prize_yes4;
                break;
            case 2: // 二等奖
            case 3: // 三等奖
            case 4: // 四等奖
            case 5: // 五等奖
            case 6: // 六等奖
                soundResId = prizeYesSoundIds[(int)(Math.random() * 4)];
                break;
            case 9: // 未对奖
                soundResId = R.raw.prize_yet;
                break;
            case 10: // 已对奖
                soundResId = R.raw.click;
                break;
            case 11: // 已过期
                soundResId = R.raw.prize_outdate;
                break;
            default: // 其他情况使用默认映射
                // Only codes outside 0..11 reach this lookup. prizeSoundIds has indexes 0 to 10,
                // so negatives and codes of 12 or above throw ArrayIndexOutOfBoundsException.
                soundResId = prizeSoundIds[Integer.parseInt(status)];
        }
        return soundResId;
    }

    // 刮开后，金额对应的图片
    public static int getGuaguaAmountRes(int amount) {
        // Amounts are matched exactly, not by range. 12 and any amount without a case, such as 60,
        // keep index 0 and get guagua_12. Each case index matches the entry's position in
        // guaguaAmountImageIds; for example, 70 gives index 12, which is guagua_70.
        int imageIndex = 0;
        switch (amount) {
            case 15:
                imageIndex = 1;
                break;
            case 20:
                imageIndex = 2;
                break;
            case 30:
                imageIndex = 3;
                break;
            case 40:
                imageIndex = 4;
                break;
            case 50:
                imageIndex = 5;
                break;
            case 100:
                imageIndex = 6;
                break;
            case 500:
                imageIndex = 7;
                break;
            case 13:
                imageIndex = 8;
                break;
            case 18:
                imageIndex = 9;
                break;
            case 23:
                imageIndex = 10;
                break;
            case 25:
                imageIndex = 11;
                break;
            case 70:
                imageIndex = 12;
                break;
            case 85:
                imageIndex = 13;
                break;
            default: // 其他情况使用默认映射
                imageIndex = 0;
        }
        return guaguaAmountImageIds[imageIndex];
    }

    // 访问图标资源的方法
    public static int getStateIconRes(String status) {
        try {
            // A non-numeric status falls back to the undone icon; a numeric one outside 0..11 is
            // not caught and throws ArrayIndexOutOfBoundsException.
            return stateIconIds[Integer.parseInt(status)];
        } catch (NumberFormatException e) {
            return R.drawable.icon_state_undone;
        }
    }

    public static int getGoogleSoundRes(int index) {
        // There is no bounds check: index must be 0..10, and 10 returns the prize clip rather than
        // a digit.
        return googleSoundIds[index];
    }

    public static int getRandomGuaguaBgResId() {
        // Math.random() in [0, 1), multiplied by 3 and truncated, gives 0, 1 or 2, one per
        // background.
        int index = (int) (Math.random() * 3);
        return guaguaBackgroundIds[index];
    }
}
