/*
 * Page envelope returned to clients: the paging numbers from a MyBatis-Plus page, plus a records
 * list that may hold a converted type.
 */
package com.dradatro.training.common.result;

import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页结果
 */
@Data
@NoArgsConstructor
public class PageResult<T> {

    private Long current;

    private Long size;

    private Long total;

    private List<T> records;

    public PageResult(long current, long size, long total, List<T> records) {
        this.current = current;
        this.size = size;
        this.total = total;
        this.records = records;
    }

    /**
     * Takes the page as IPage<?> so an entity page can be paired with mapped DTO records; the list
     * is stored as given.
     */
    public static <T> PageResult<T> of(IPage<?> page, List<T> records) {
        return new PageResult<>(page.getCurrent(), page.getSize(), page.getTotal(), records);
    }
}
