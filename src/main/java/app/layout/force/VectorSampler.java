package app.layout.force;

/**
 & 该类用于生成一个包含随机分量的向量，可以稍微调整节点的位置。
 &
 & This class generates a vector containing random components that may be used to adjust a
 & node's position by slight degrees.
 */
class VectorSampler implements ForceModel {
  public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint result) {
    // All three components, z included, get independent random values between -1 and 1. The result
    // object is reused.
    result.set(context.getRandom().nextDouble(-1, 1),
               context.getRandom().nextDouble(-1, 1),
               context.getRandom().nextDouble(-1, 1));
    return result;
  }
}
