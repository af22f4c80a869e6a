// Stand-in for the old Optimizely Android SDK's code block (not served here): it runs the branch
// whose name is the variation forced for the block (Optimizely.forceVariation), else the default.
package com.optimizely.CodeBlocks;

import com.optimizely.Optimizely;

public class OptimizelyCodeBlock {
    private final Optimizely optimizely;
    private final String name;
    private final String[] branchNames;

    OptimizelyCodeBlock(Optimizely optimizely, String name, String[] branchNames) {
        this.optimizely = optimizely;
        this.name = name;
        this.branchNames = branchNames;
    }

    public void execute(DefaultCodeBranch defaultBranch, CodeBranch... branches) {
        String variation = optimizely.getOptimizelyData().getForcedVariation(name);
        for (int i = 0; i < branchNames.length && i < branches.length; i++) {
            if (branchNames[i].equals(variation)) {
                branches[i].execute();
                return;
            }
        }
        defaultBranch.execute();
    }
}
