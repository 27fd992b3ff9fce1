/*
 * Pairs an access URL with the file extension; the all-args constructor takes them in that order.
 */
package com.dradatro.training.module.knowledge_resource.dto.response;

import lombok.AllArgsConstructor;
import lombok.Data;

/** 素材预览/访问地址 */
@Data
@AllArgsConstructor
public class PreviewUrlVO {

    private String url;

    private String fileExt;
}
