/*
 * Defines sixteen named constants with no fields or methods, so each value carries only its
 * identity and declaration order.
 */
package com.garnetec.pathengine.core;

public enum BlockedReason {
    STUCK_TIMEOUT,
    MISSING_TOOL,
    STALLED,
    PLACEMENT_HEAD_BLOCKED,
    PLACEMENT_ALREADY_FLOOR,
    PLACEMENT_NO_JUNK_BLOCK,
    BRIDGE_FAILED,
    NO_FACING,
    JUMP_MISS,
    NO_PROGRESS,
    DESCEND_OVERSHOOT_EXCESSIVE,
    SWIM_STUCK_TIMEOUT,
    WALK_TARGET_SUBMERGED,
    GOAL_NO_NET_PROGRESS,
    WEDGE_ESCAPE_UNRECOVERABLE,
    GOAL_UNREACHABLE_STUB
}
