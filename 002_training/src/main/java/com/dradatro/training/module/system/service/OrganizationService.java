package com.dradatro.training.module.system.service;

import com.dradatro.training.module.system.vo.OrgTreeVO;

import java.util.List;

/**
 * 组织架构服务接口
 */
public interface OrganizationService {

    /**
     * 获取完整组织架构树
     */
    List<OrgTreeVO> getOrgTree();

    /**
     * 获取指定中心下的组织架构树
     */
    OrgTreeVO getOrgTreeByCenter(Long centerId);
}
