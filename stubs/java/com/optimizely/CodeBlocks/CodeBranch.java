// Stand-in for the old Optimizely Android SDK's code block branch (not served here).
package com.optimizely.CodeBlocks;

public abstract class CodeBranch {
    public abstract void execute();
}
