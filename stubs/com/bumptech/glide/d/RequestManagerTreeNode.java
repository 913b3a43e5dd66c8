package com.bumptech.glide.d;

/**
 * Stand-in (stubs/): the node that SupportRequestManagerFragment hands out for its place in the
 * tree of request managers; it declares nothing.
 */
public interface RequestManagerTreeNode {
}
