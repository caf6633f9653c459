/*
 * Stand-in for ML Kit's on-device text-recognition engine, which is native and cannot run here.
 * TextRecognition.getClient answers a client that does the recognition for real with Tesseract
 * (through Tess4J and Debian's tesseract-ocr English data) and answers ML Kit's own Text, its blocks
 * and lines, through a real Task.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TextRecognition.class, isInAndroidSdk = false)
public class TesseractTextRecognition {
  private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

  @Implementation
  public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
    Object client =
        Proxy.newProxyInstance(
            TextRecognizer.class.getClassLoader(),
            new Class<?>[] {TextRecognizer.class},
            (self, method, args) -> {
              switch (method.getName()) {
                case "process":
                  try {
                    // The Task is already complete here, while ML Kit's finishes asynchronously.
                    return Tasks.forResult(recognize(((InputImage) args[0]).getBitmapInternal()));
                  } catch (Exception e) {
                    return Tasks.forException(e);
                  }
                case "close":
                  return null;
                default:
                  // Any other call, even equals or toString, throws, unlike on ML Kit's client.
                  throw new UnsupportedOperationException(method.getName());
              }
            });
    return (TextRecognizer) client;
  }

  static Text recognize(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);

    Tesseract tesseract = new Tesseract();
    tesseract.setDatapath(TESSDATA);
    tesseract.setLanguage("eng");
    List<Word> lines = tesseract.getWords(image, TessPageIteratorLevel.RIL_TEXTLINE);
    List<Text.TextBlock> blocks = new ArrayList<>();
    List<String> blockTexts = new ArrayList<>();
    for (Word block : tesseract.getWords(image, TessPageIteratorLevel.RIL_BLOCK)) {
      List<Text.Line> blockLines = new ArrayList<>();
      for (Word line : lines) {
        if (block.getBoundingBox().contains(line.getBoundingBox()) && !line.getText().trim().isEmpty()) {
          // Lines carry no elements and angle 0 here, unlike ML Kit's.
          blockLines.add(
              new Text.Line(
                  line.getText().trim(), rect(line.getBoundingBox()), corners(line.getBoundingBox()), "en",
                  new Matrix(), Collections.emptyList(), 0f, line.getConfidence() / 100f));
        }
      }
      String text = block.getText().trim();
      if (text.isEmpty()) continue;
      blockTexts.add(text);
      blocks.add(
          new Text.TextBlock(text, rect(block.getBoundingBox()), corners(block.getBoundingBox()), "en", new Matrix(), blockLines));
    }
    return new Text(String.join("\n", blockTexts), blocks);
  }

  private static Rect rect(Rectangle box) {
    return new Rect(box.x, box.y, box.x + box.width, box.y + box.height);
  }

  private static List<Point> corners(Rectangle box) {
    List<Point> points = new ArrayList<>();
    points.add(new Point(box.x, box.y));
    points.add(new Point(box.x + box.width, box.y));
    points.add(new Point(box.x + box.width, box.y + box.height));
    points.add(new Point(box.x, box.y + box.height));
    return points;
  }
}
