/*
 * Queues spoken announcements and plays each one as a chain of raw audio clips. addToSpeakList
 * appends a request to a shared list and starts playback only while nothing is playing. speak
 * parses the amount and message through a PriceObj, which turns them into clip resource ids.
 * speakVoice plays those clips one at a time, each completion callback starting the next; once a
 * list is exhausted, it removes the finished request and starts the one behind it. initContext
 * must be called before the first request, since every clip is loaded from the stored context.
 */
package com.lanravex.bossapp_yidianlamian.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanravex.bossapp_yidianlamian.R;

import java.util.ArrayList;
import java.util.List;

public class TTSUtils {

    private Context mContext = null;
    /**
     * Player for the clip now playing. A new one is created for each clip, and the field is set to
     * null once the last clip of a request finishes.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Position in the current request's clip list; speak sets it to 0 and the completion callback
     * advances it.
     */
    private int mIndex = 0;
    /**
     * Pending requests in arrival order; the head stays in the list while it plays, and the list
     * is also the lock for adding and removing.
     */
    private List<SpeakObj> mVoiceList;
    /**
     * True while idle, so the next added request must start playback itself; set false as playback
     * starts and true when the list empties.
     */
    private boolean mIsFirst = false;

    private static TTSUtils sInstance;

    public TTSUtils() {
        mMediaPlayer = new MediaPlayer();
        mIndex = 0;
        mVoiceList = new ArrayList<SpeakObj>();
        mIsFirst = true;
    }

    public static TTSUtils ShareInstance() {
        if (sInstance == null) {
            sInstance = new TTSUtils();
        }
        return sInstance;
    }

    /**
     * Stores the context that MediaPlayer.create loads every clip from.
     */
    public void initContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * The arguments are kept as given and parsed only when the request reaches the head. speak
     * runs while the lock is held, and Java monitors are reentrant, so a request with no clips is
     * removed by the nested lock within this same call.
     */
    public void addToSpeakList(int type, String money, String message) {
        SpeakObj o = new SpeakObj();
        o.type = type;
        o.money = money;
        o.message = message;
        synchronized (mVoiceList) {
            mVoiceList.add(o);
            // mIsFirst is true when nothing is playing. The first item added while the queue is
            // idle starts playback; later items wait until the completion handler reaches them.
            // The flag is cleared first, as an item with no clips ends at once and sets it again.
            if (mIsFirst) {
                mIsFirst = false;
                speak(o.type, o.money, o.message);
            }
        }
    }

    /**
     * A new PriceObj is built for each request, so digit places and message flags never carry
     * over. Index 0 either plays the first clip or, on an empty list, moves the queue on.
     */
    public void speak(int type, String money, String message) {
        PriceObj o = new PriceObj();
        o.parse(money, message);

        ArrayList<Integer> list = o.mp3List(type);
        mIndex = 0;
        speakVoice(0, list);
    }

    /**
     * Plays the clip at index when it exists; otherwise the current request is finished and the
     * queue advances. The callback keeps this same list, so all clips of one request come from one
     * PriceObj.
     */
    private void speakVoice(int index, final ArrayList<Integer> list) {
        if (index < list.size()) {
            // A new player is created for every clip, so the previous one is released first.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = MediaPlayer.create(mContext, list.get(index));
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams());
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The finished player is reset before mIndex moves on, and the next speakVoice
                    // call releases it before creating the next one.
                    mp.reset();
                    mIndex += 1;
                    if (mIndex < list.size()) {
                        speakVoice(mIndex, list);
                    }
                    else {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.reset();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        // Past the last clip, speakVoice moves the queue on.
                        speakVoice(mIndex, list);
                    }
                }
            });
            mMediaPlayer.start();
        }
        else {
            synchronized (mVoiceList) {
                // The head of the queue is the item that just finished, or one with no clips. It
                // is removed only after all of its clips have played.
                mVoiceList.remove(0);
                // The next request is parsed and started while the lock is still held; if it has
                // no clips, this same branch runs again and drops it too.
                if (mVoiceList.size() > 0) {
                    mIndex = 0;
                    SpeakObj obj = mVoiceList.get(0);
                    speak(obj.type, obj.money, obj.message);
                }
                else {
                    //done
                    mIsFirst = true;
                }
            }
        }
    }

    /**
     * Holds the digit places of one amount, from ten-thousands down to hundredths, plus which
     * prefix clips the message asks for; places the input does not reach stay 0.
     */
    public class PriceObj {
        int tenthusand = 0;//万
        int thusand = 0;//千
        int hundred = 0;//百
        int ten = 0;//十
        int num = 0;//个
        int point_1 = 0;//小数点第1位
        int point_2 = 0;//小数点第2位
        boolean isHasPoint = false;

        /**
         * Set by parse when the message contains the matching marker text; they choose the prefix
         * clips and whether the amount is spoken at all.
         */
        boolean isNeedOrderSound = false;
        boolean isNeedCardSound = false;
        boolean isNeedPaySound = false;

        /**
         * Digits are read from the right end and assigned place by place, and Integer.parseInt
         * throws NumberFormatException on any non-digit character. With a point, the digits are
         * padded to two decimals: 12.5 becomes 1250, giving point_2 0, point_1 5, num 2, ten 1.
         * Without a point, 305 gives num 5, ten 0, hundred 3.
         */
        public void parse(String money, String message) {
            if (message.contains("桌位号")) {
                isNeedOrderSound = true;
            }
            if (message.contains("会员卡支付")) {
                isNeedCardSound = true;
            }
            if (message.contains("易点到账")) {
                isNeedPaySound = true;
            }
            if (money.contains(".")) {
                isHasPoint = true;
                String[] parts = money.split("\\.");
                money = money.replace(".", "");
                if (parts.length == 2) {
                    String decimals = parts[1];
                    // 只有一位小数时补 0，凑成两位
                    if (decimals.length() == 1) {
                        money += "0";
                    }
                }
                // Only the first seven positions from the right are stored, two decimals and five
                // integer places; any digit further left is parsed but dropped.
                for (int i = 0; i < money.length(); i++) {
                    char digitChar = money.charAt(money.length() - i - 1);
                    int digit = Integer.parseInt(String.valueOf(digitChar));
                    if (i < 2) {
                        if (i == 0) {
                            point_2 = digit;
                        }
                        if (i == 1) {
                            point_1 = digit;
                        }
                    }
                    else {
                        if (i == 2) {
                            num = digit;
                        }
                        if (i == 3) {
                            ten = digit;
                        }
                        if (i == 4) {
                            hundred = digit;
                        }
                        if (i == 5) {
                            thusand = digit;
                        }
                        if (i == 6) {
                            tenthusand = digit;
                        }
                    }
                }
            }
            else {
                isHasPoint = false;
                money = money.replace(".", "");
                // Only the first five positions from the right are stored; any digit further left
                // is parsed but dropped.
                for (int i = 0; i < money.length(); i++) {
                    char digitChar = money.charAt(money.length() - i - 1);
                    int digit = Integer.parseInt(String.valueOf(digitChar));
                    point_2 = 0;
                    point_1 = 0;
                    if (i == 0) {
                        num = digit;
                    }
                    if (i == 1) {
                        ten = digit;
                    }
                    if (i == 2) {
                        hundred = digit;
                    }
                    if (i == 3) {
                        thusand = digit;
                    }
                    if (i == 4) {
                        tenthusand = digit;
                    }
                }
            }
        }

        /**
         * Types 3 and 5 build clips from the message flags and the parsed amount. Types 6 and 7
         * give one fixed clip each. Any other type gives an empty list, and then speakVoice drops
         * the item.
         */
        public ArrayList<Integer> mp3List(int type) {
            ArrayList<Integer> mp3List = new ArrayList<Integer>();
            if (type == 5 || type == 3) {
                // Prefix clips are added in a fixed order (order_msg, card_pay, then pay_msg), and
                // more than one can appear.
                if (isNeedOrderSound) {
                    mp3List.add(R.raw.order_msg);
                }
                if (isNeedCardSound) {
                    mp3List.add(R.raw.card_pay);
                }
                if (isNeedPaySound) {
                    mp3List.add(R.raw.pay_msg);
                }
                // The amount, followed by the yuan clip, is spoken only when a card or pay marker
                // was found; a message with just the table marker yields only its prefix clip.
                if (isNeedCardSound || isNeedPaySound) {
                    // With no integer digits, the clip toIntRaw gives for 0 leads, then the point
                    // clip and the decimals: 0.50 gives that clip, point, 5, with the zero
                    // hundredth left out.
                    if (tenthusand == 0 && thusand == 0 && hundred == 0 && ten == 0 && num == 0) {
                        mp3List.add(R.raw.a);
                        mp3List.add(R.raw.point);
                        mp3List.add(toIntRaw(point_1));
                        if (point_2 > 0) {
                            mp3List.add(toIntRaw(point_2));
                        }
                    }
                    else {
                        // From ten-thousands down, every place digit is spoken, but place-word
                        // clips follow only nonzero digits: 20305 gives 2, tenthunsand, 0, 3,
                        // hundred, 0, 5.
                        if (tenthusand != 0) {

                            mp3List.add(toIntRaw(tenthusand));
                            if (tenthusand > 0) {
                                mp3List.add(R.raw.tenthunsand);
                            }

                            mp3List.add(toIntRaw(thusand));
                            if (thusand > 0) {
                                mp3List.add(R.raw.thusand);
                            }

                            mp3List.add(toIntRaw(hundred));
                            if (hundred > 0) {
                                mp3List.add(R.raw.hundred);
                            }

                            mp3List.add(toIntRaw(ten));
                            if (ten > 0) {
                                mp3List.add(R.raw.ten);
                            }

                            mp3List.add(toIntRaw(num));
                        }
                        else if (thusand != 0) {

                            // For example, 2005 gives 2, thusand, 0, 5; 2015 gives 2, thusand, 0,
                            // 1, ten, 5; and 2345 uses the general lines, giving 2, thusand, 3,
                            // hundred, 4, ten, 5.
                            mp3List.add(toIntRaw(thusand));
                            if (thusand > 0) { mp3List.add(R.raw.thusand); }

                            // These two checks add a 0 plus the trailing digits. Otherwise the
                            // general lines speak the hundred, ten and num places.
                            if (hundred == 0 && ten == 0 && num != 0) {
                                mp3List.add(toIntRaw(0));
                                mp3List.add(toIntRaw(num));
                            }

                            else if (hundred == 0 && ten != 0 && num != 0) {
                                mp3List.add(toIntRaw(0));
                                mp3List.add(toIntRaw(ten));
                                mp3List.add(R.raw.ten);
                                mp3List.add(toIntRaw(num));
                            }

                            else {
                                mp3List.add(toIntRaw(hundred));
                                if (hundred > 0) { mp3List.add(R.raw.hundred); }

                                mp3List.add(toIntRaw(ten));
                                if (ten > 0) { mp3List.add(R.raw.ten); }

                                mp3List.add(toIntRaw(num));
                            }
                        }

                        else if (hundred != 0) {
                            // With hundreds as the highest place, a zero ten place becomes a
                            // single 0 clip only when a units digit follows: 305 gives 3, hundred,
                            // 0, 5; 350 gives 3, hundred, 5, ten; 300 gives just 3, hundred.
                            mp3List.add(toIntRaw(hundred));
                            if (hundred > 0) {
                                mp3List.add(R.raw.hundred);
                            }

                            if (ten == 0 && num != 0) {
                                mp3List.add(toIntRaw(0));
                                mp3List.add(toIntRaw(num));
                            }

                            if (ten != 0 && num == 0) {
                                mp3List.add(toIntRaw(ten));
                                mp3List.add(R.raw.ten);
                            }

                            if (ten != 0 && num != 0) {
                                mp3List.add(toIntRaw(ten));
                                mp3List.add(R.raw.ten);
                                mp3List.add(toIntRaw(num));
                            }
                        }
                        else if (ten != 0) {
                            // A leading ten digit of 1 is not spoken, so 15 gives ten, 5, while 25
                            // gives 2, ten, 5 and 20 gives 2, ten.
                            if (ten == 1) {
                                mp3List.add(R.raw.ten);
                                if (num != 0) {
                                    mp3List.add(toIntRaw(num));
                                }
                            }
                            else {
                                mp3List.add(toIntRaw(ten));
                                mp3List.add(R.raw.ten);
                                if (num != 0) {
                                    mp3List.add(toIntRaw(num));
                                }
                            }
                        } else if (num != 0){
                            mp3List.add(toIntRaw(num));
                        }

                        // Decimals are spoken when either is nonzero, with a zero hundredth
                        // dropped: 12.05 ends with point, 0, 5, and 12.50 ends with point, 5.
                        if (point_1 != 0 || point_2 != 0) {
                            mp3List.add(R.raw.point);
                            mp3List.add(toIntRaw(point_1));
                            if (point_2 > 0) {
                                mp3List.add(toIntRaw(point_2));
                            }
                        }
                    }
                    mp3List.add(R.raw.yuan);
                }
            }
            else if (type == 6) {
                mp3List.add(R.raw.waimai_msg);
            }
            else if (type == 7) {
                mp3List.add(R.raw.ziqu_msg);
            }

            return mp3List;
        }

        @Override
        public String toString() {
            return "PriceObj{" +
                    "tenthusand=" + tenthusand +
                    ", thusand=" + thusand +
                    ", hundred=" + hundred +
                    ", ten=" + ten +
                    ", num=" + num +
                    ", point_1=" + point_1 +
                    ", point_2=" + point_2 +
                    ", isHasPoint=" + isHasPoint +
                    '}';
        }

        /**
         * Maps the digits 0 through 9, in order, to ten raw clip resources; any other value
         * returns 0.
         */
        private int toIntRaw(int num) {
            if (num == 0) {
                return R.raw.a;
            }
            else if (num == 1) {
                return R.raw.b;
            }
            else if (num == 2) {
                return R.raw.c;
            }
            else if (num == 3) {
                return R.raw.d;
            }
            else if (num == 4) {
                return R.raw.e;
            }
            else if (num == 5) {
                return R.raw.f;
            }
            else if (num == 6) {
                return R.raw.g;
            }
            else if (num == 7) {
                return R.raw.h;
            }
            else if (num == 8) {
                return R.raw.i;
            }
            else if (num == 9) {
                return R.raw.j;
            }
            return 0;
        }
    }

    /**
     * One queued request, holding the arguments of addToSpeakList unchanged until speak parses
     * them.
     */
    public class SpeakObj {
        public int type;
        public String money;
        public String message;
    }
}
