/*
 * A builder that is not applied on its own; it gives a fixed list of default actions and a pass
 * that swaps builder keys for keys from the model's key factory.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.builder.BuilderKey;
import com.miretra.foundation.model.builder.BuilderNode;
import com.miretra.foundation.model.builder.BuilderSource;
import com.miretra.foundation.model.builder.StructureBuilder;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.keys.DuplicateKeyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FlatRestructureBuilder extends StructureBuilder {

  public FlatRestructureBuilder(BuilderSource builderSource) {
    super(builderSource);
  }

  @Override
  public void apply(ModelComponent root) {
    throw new RuntimeException(
        "Cannot invoke apply on FlatRestructureBuilder. Use with MixedStructureBuilder.");
  }

  /**
   * Roll-up comes first, then flatten with its flag false, and a new list is built on each call.
   */
  public List createDefaultActions() {

    ArrayList list = new ArrayList();
    list.add(Chain.createRollUp());
    list.add(Chain.createFlatten(false));

    return list;
  }

  public void replaceBuilderKeys(ModelComponent root) {
    // give every builder-keyed node a new key; if that fails, restore the old one.
    for (Element2 node : (Collection<Element2>) root.getNodes()) {

      Object oldKey = node.getKey();

      if (oldKey instanceof BuilderKey && node instanceof BuilderNode) {

        // The node leaves the key index before its key changes, so the index never keeps the old
        // key.
        root.getKeyIndex().unregister(node);

        try {
          node.setKey(createKey(root.getKeyFactory(),
              node.getName(false)));

          root.getKeyIndex().register(node);

        } catch (DuplicateKeyException de) {
          // If the new key clashes, the old key is put back and registered again. If that clashes
          // too, only a warning is logged and the node stays out of the index.
          try {
            node.setKey(oldKey);
            root.getKeyIndex().register(node);
          } catch (DuplicateKeyException de2) {
            HeadwayLogger.warning("Failed to replace builder key: " + oldKey +

            " in " + getClass().toString());
          }
        }

      }
    }
  }

}
