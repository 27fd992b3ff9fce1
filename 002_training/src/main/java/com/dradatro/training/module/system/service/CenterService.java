package com.dradatro.training.module.system.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.system.dto.CenterDTO;
import com.dradatro.training.module.system.entity.Center;
import com.dradatro.training.module.system.vo.CenterVO;

import java.util.List;

/**
 * 中心服务接口
 */
public interface CenterService extends IService<Center> {

    /**
     * 查询中心列表
     */
    List<CenterVO> listCenters();

    /**
     * 获取中心详情
     */
    CenterVO getCenterDetail(Long id);

    /**
     * 创建中心
     */
    Long createCenter(CenterDTO dto);

    /**
     * 更新中心
     */
    void updateCenter(CenterDTO dto);

    /**
     * 删除中心
     */
    void deleteCenter(Long id);
}
