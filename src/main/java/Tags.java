import java.util.Hashtable;

// named int values kept on a scene node, as a component of its own
public final class Tags extends Component {

   private final Hashtable values = new Hashtable();

   private Tags() {
      kind = 46;
   }

   static void setInt(SceneNode node, String key, int value) {
      Tags tags = (Tags) node.findComponent((byte) 46);
      if (tags == null) {
         node.addComponent(tags = new Tags());
      }
      tags.values.put(key, new Integer(value));
   }

   static int getInt(SceneNode node, String key, int defaultValue) {
      Tags tags = (Tags) node.findComponent((byte) 46);
      Integer value = tags != null ? (Integer) tags.values.get(key) : null;
      return value != null ? value.intValue() : defaultValue;
   }
}
