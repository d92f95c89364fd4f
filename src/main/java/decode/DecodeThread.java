/*
 * Decodes camera frames for CaptureHandler on a thread of its own. run gives the thread a looper
 * and a handler, releases handlerInitLatch, and then serves decode messages until a quit message
 * ends the looper. Each decode message holds a frame with its width in arg1 and its height in
 * arg2, as CameraPreviewState sends them. Every decode call that returns sends one reply to the
 * capture handler: decode_succeeded with the Result, or decode_failed.
 */
package decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import allador.sqsamplesnewin.R;

/**
 * Decodes preview frames on its own looper and reports each result to the capture handler.
 */
public final class DecodeThread extends Thread {
    private final CaptureHandler captureHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    public final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    public Handler handler;

    public DecodeThread(CaptureHandler captureHandler, Collection<BarcodeFormat> decodeFormats, String characterSet) {
        this.captureHandler = captureHandler;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A null argument leaves that hint unset, so the reader falls back to its own default.
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    Looper.myLooper().quit();
                }
            }
        };
        // Counted down only after handler is assigned, so a thread returning from await sees it
        // set.
        handlerInitLatch.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        // The crop is the whole frame; only the first width*height bytes, the luminance plane, are
        // read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Clears the state decodeWithState keeps between calls, after failed frames as well as
            // decoded ones.
            reader.reset();
        }
        if (result != null) {
            Message.obtain(captureHandler, R.id.decode_succeeded, result).sendToTarget();
        } else {
            Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
        }
    }
}
