// Stand-in for the old Optimizely Android SDK's code block registry (not served here).
package com.optimizely.CodeBlocks;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;

/**
 * Every block built here shares this Optimizely instance; nothing here reads the stored editor
 * module.
 */
public class OptimizelyCodeBlocks {
    private final Optimizely optimizely;
    private EditorModule editorModule;

    public OptimizelyCodeBlocks(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }

    public OptimizelyCodeBlockBuilder blockBuilder(String name) {
        return new OptimizelyCodeBlockBuilder(name);
    }

    public class OptimizelyCodeBlockBuilder {
        private final String name;

        OptimizelyCodeBlockBuilder(String name) {
            this.name = name;
        }

        public OptimizelyCodeBlock withBranchNames(String... branchNames) {
            return new OptimizelyCodeBlock(optimizely, name, branchNames);
        }
    }
}
