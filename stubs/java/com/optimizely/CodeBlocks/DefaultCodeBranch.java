// Stand-in for the old Optimizely Android SDK's default code block branch (not served here).
package com.optimizely.CodeBlocks;

public abstract class DefaultCodeBranch extends CodeBranch {
}
