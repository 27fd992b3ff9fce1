/*
 * Base for paged query DTOs; it defaults to page 1 with 10 rows and converts to a MyBatis-Plus
 * Page.
 */
package com.dradatro.training.common.base;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import lombok.Data;

/**
 * 分页查询基类
 */
@Data
public class PageQuery {

    private Long current = 1L;

    private Long size = 10L;

    public <T> Page<T> toPage() {
        return new Page<>(current, size);
    }
}
