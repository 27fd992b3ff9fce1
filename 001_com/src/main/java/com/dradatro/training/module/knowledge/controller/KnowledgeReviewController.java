/*
 * Serves a student's reviews of one knowledge item under /api/student/knowledge/{id}/review,
 * passing the path id and the current user's id to KnowledgeReviewService for listing, submitting
 * and cancelling a like. The user id always comes from SecurityUtils and never from request
 * parameters or the body, so each call acts for the signed-in user.
 */
package com.dradatro.training.module.knowledge.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.knowledge.dto.KnowledgeReviewDTO;
import com.dradatro.training.module.knowledge.service.KnowledgeReviewService;
import com.dradatro.training.module.knowledge.vo.KnowledgeReviewVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学员端课程评价接口。
 *
 * <p>需先完成课程才能提交评价。</p>
 */
@Tag(name = "课程评价", description = "学员端课程评价接口")
@RestController
@RequestMapping("/api/student/knowledge/{id}/review")
@RequiredArgsConstructor
public class KnowledgeReviewController {

    /**
     * Sole dependency, injected through the Lombok-generated constructor.
     */
    private final KnowledgeReviewService knowledgeReviewService;

    @Operation(summary = "获取评价列表")
    @GetMapping
    public Result<KnowledgeReviewVO> list(@PathVariable Long id,
                                           @RequestParam(defaultValue = "1") int pageNum,
                                           @RequestParam(defaultValue = "10") int pageSize) {
        // The current user is passed along with the paging values, which default to page 1 with 10
        // items when omitted.
        Long userId = SecurityUtils.getCurrentUserId();
        return Result.success(knowledgeReviewService.getReviewVO(id, userId, pageNum, pageSize));
    }

    @Operation(summary = "提交评价", description = "type: 0=点赞, 1=评分, 2=评论；需先完成课程")
    @PostMapping
    public Result<Void> submit(@PathVariable Long id,
                               @Valid @RequestBody KnowledgeReviewDTO dto) {
        Long userId = SecurityUtils.getCurrentUserId();
        // All four review fields are forwarded unchanged whatever the type, leaving the service to
        // interpret them.
        knowledgeReviewService.submitReview(id, userId,
                dto.getType(), dto.getLiked(), dto.getScore(), dto.getContent());
        return Result.success();
    }

    @Operation(summary = "取消点赞")
    @DeleteMapping("/like")
    public Result<Void> cancelLike(@PathVariable Long id) {
        Long userId = SecurityUtils.getCurrentUserId();
        // Takes no body; the knowledge id and the current user's id are all the service receives.
        knowledgeReviewService.cancelLike(id, userId);
        return Result.success();
    }
}
