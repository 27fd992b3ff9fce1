/*
 * Builds the database filter that decides which knowledge entries a student may see, and rewrites
 * an entry's visibility settings. The filter keeps entries that are not deleted and are active,
 * and then admits an entry by one of three scopes: 0 is open to everyone, 1 is open to its own
 * department, and 2 is open to listed targets. For scope 2 it checks for target rows of type 0
 * (department), 1 (group) or 2 (user). updateVisibleScope writes the scope on the knowledge row
 * and replaces that entry's target rows in one transaction.
 */
package com.dradatro.training.module.knowledge.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeTarget;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeTargetMapper;
import com.dradatro.training.module.knowledge.service.KnowledgeVisibilityService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@RequiredArgsConstructor
public class KnowledgeVisibilityServiceImpl implements KnowledgeVisibilityService {

    private final KnowledgeMapper knowledgeMapper;
    private final KnowledgeTargetMapper knowledgeTargetMapper;

    /**
     * Returns a wrapper whose column names all use the alias "k." and whose subqueries refer to
     * "k.id", so the caller's SQL must alias the knowledge table as k. The scope conditions are
     * joined with OR inside a single and() block, so they never loosen the deleted and status
     * filters.
     */
    @Override
    public QueryWrapper<Knowledge> buildStudentVisibilityFilter(Long userId, Long departmentId, Long groupId) {
        QueryWrapper<Knowledge> wrapper = new QueryWrapper<>();

        // 基础过滤
        wrapper.eq("k.deleted", 0);
        // Only rows with deleted = 0 and status = 1 can pass, whatever their visible scope is.
        wrapper.eq("k.status", 1);

        // 可见性过滤
        wrapper.and(w -> {
            // 全院可见
            w.eq("k.visible_scope", 0)
             // 或 所属部门可见
             .or(deptW -> deptW.eq("k.visible_scope", 1)
                               .eq("k.department_id", departmentId))
             // 或 指定可见（需关联 km_knowledge_target 表）
             .or(specW -> {
                 // Scope 2 needs at least one matching target row. The EXISTS checks inside the
                 // nested and() are joined with OR, so a match on department, group or user is
                 // enough.
                 specW.eq("k.visible_scope", 2);
                 specW.and(innerW -> {
                     // 检查是否包含该用户所属部门
                     innerW.exists("SELECT 1 FROM km_knowledge_target kkt " +
                                 "WHERE kkt.knowledge_id = k.id " +
                                 "AND kkt.target_type = 0 AND kkt.target_id = " + departmentId);
                     // 检查是否包含该用户所属学习小组
                     if (groupId != null) {
                         // The group check is added only when groupId is non-null. A student
                         // without a group can match scope-2 entries only by department or by
                         // user.
                         innerW.or().exists("SELECT 1 FROM km_knowledge_target kkt " +
                                         "WHERE kkt.knowledge_id = k.id " +
                                         "AND kkt.target_type = 1 AND kkt.target_id = " + groupId);
                     }
                     // 检查是否直接包含该用户
                     innerW.or().exists("SELECT 1 FROM km_knowledge_target kkt " +
                                     "WHERE kkt.knowledge_id = k.id " +
                                     "AND kkt.target_type = 2 AND kkt.target_id = " + userId);
                 });
             });
        });

        return wrapper;
    }

    /**
     * Runs in one transaction, so the scope update, the delete of old targets and the new inserts
     * commit or roll back together when any step throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateVisibleScope(Long knowledgeId, Integer visibleScope, List<VisibilityTarget> targets) {
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // visibleScope is unboxed here, so it must be non-null. Scope 2 with a null or empty list
        // is rejected before any write happens.
        if (visibleScope == 2 && CollectionUtils.isEmpty(targets)) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "可见范围为指定时，目标列表不能为空");
        }

        // 更新知识点可见范围
        Knowledge update = new Knowledge();
        update.setId(knowledgeId);
        update.setVisibleScope(visibleScope);
        // Only the id and visibleScope are set on this entity, so under MyBatis-Plus's default
        // non-null update strategy only the scope column changes.
        knowledgeMapper.updateById(update);

        // 清空旧的可见目标
        knowledgeTargetMapper.deleteByKnowledgeId(knowledgeId);

        // 插入新的可见目标（仅指定可见时）
        if (visibleScope == 2) {
            // Each target becomes its own row, and duplicates in the list are inserted as separate
            // rows.
            for (VisibilityTarget t : targets) {
                KnowledgeTarget target = new KnowledgeTarget();
                target.setKnowledgeId(knowledgeId);
                target.setTargetType(t.targetType());
                target.setTargetId(t.targetId());
                knowledgeTargetMapper.insert(target);
            }
        }
    }
}
