package com.mob.tools.proguard;

/** Stand-in for the outside SDK's marker of classes whose public members are kept. */
public interface PublicMemberKeeper {
}
