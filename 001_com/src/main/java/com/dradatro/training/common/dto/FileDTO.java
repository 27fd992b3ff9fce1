/*
 * Upload result: the client's file name, the name it was stored under, its access URL, size and
 * type.
 */
package com.dradatro.training.common.dto;

import lombok.Data;

/**
 * 文件上传结果
 */
@Data
public class FileDTO {

    private String originalName;

    private String storageName;

    private String url;

    private Long size;

    private String type;
}
