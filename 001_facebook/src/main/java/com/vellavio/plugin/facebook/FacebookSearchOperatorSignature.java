/*
 * Registers the operator by pairing the dialog class with the runtime class and supplying its
 * name, load-data category, author, version 1, default hexagon icon and HTML short description.
 */
package com.vellavio.plugin.facebook;

import com.vellavio.plugin.core.OperatorCategories;
import com.vellavio.plugin.core.OperatorMetadata;
import com.vellavio.plugin.core.OperatorSignature;
import com.vellavio.plugin.core.icon.Hexagon$;
import com.vellavio.plugin.core.icon.OperatorIcon;

public class FacebookSearchOperatorSignature extends OperatorSignature<FacebookSearchOperatorGUINode, FacebookSearchOperatorRuntime> {
    /**
     * Called by the platform to describe the operator; each call builds a new metadata object.
     */
    @Override
    public OperatorMetadata getMetadata()
    {
        return new OperatorMetadata(
                "Facebook Search", // Operator name that is displayed to users
                OperatorCategories.LOAD_DATA(), // Operator category
                "Example Software", // Author
                1, // Operator version
                null,
                new OperatorIcon("customOperatorDefault", Hexagon$.MODULE$), // Default icon
                "A <b>Tools Operator</b> " + // Short description
                        "that searches Facebook and stores matching posts in a database table");
    }
}
