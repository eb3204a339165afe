package com.braletor.bean;

public class CopyRightNode extends BaseNode {

    public CopyRightNode(String data) {
        // Sets its own type code so readers can tell this node apart by type.
        this.type = node_copyright;
        this.copyRight = data;
    }

    public String copyRight;
}
