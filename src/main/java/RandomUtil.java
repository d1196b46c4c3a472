import java.util.Random;

public final class RandomUtil {

   private static final Random random = new Random();

   // a random int in [from, to)
   static int range(int from, int to) {
      return to <= from ? from : from + random.nextInt(to - from);
   }
}
