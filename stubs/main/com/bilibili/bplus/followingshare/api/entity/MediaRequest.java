// Stand-in for the Bilibili share SDK's media request (com.bilibili.bplus.followingshare, a vendor AAR that no registry serves).
package com.bilibili.bplus.followingshare.api.entity;

/** What a dynamic share posts: local image files and the text typed in. */
public class MediaRequest {
    private final String[] localImages;
    private final String inputContent;

    private MediaRequest(Builder builder) {
        localImages = builder.localImages == null ? new String[0] : builder.localImages;
        inputContent = builder.inputContent;
    }

    public String[] getLocalImages() {
        return localImages;
    }

    public String getInputContent() {
        return inputContent;
    }

    public static class Builder {
        private String[] localImages;
        private String inputContent;

        public Builder setLocalImages(String[] localImages) {
            this.localImages = localImages;
            return this;
        }

        public Builder setInputContent(String inputContent) {
            this.inputContent = inputContent;
            return this;
        }

        public MediaRequest build() {
            return new MediaRequest(this);
        }
    }
}
