package com.dradatro.training.module.student.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/** 学员知识课程 VO */
@Data
public class StudentKnowledgeVO {

    /** 知识ID */
    private Long id;

    /** 标题 */
    private String title;

    /** 简介 */
    private String description;

    /** 分类ID */
    private Long categoryId;

    /** 分类名称 */
    private String categoryName;

    /** 封面地址 */
    private String coverUrl;

    /** 难度 */
    private Integer difficulty;

    /** 学习类型 */
    private Integer studyType;

    /** 奖励学分 */
    private Integer rewardCredits;

    /** 预计学习时长 */
    private Integer estimatedTime;

    /** 完成方式 */
    private String completeMode;

    /** 发布时间 */
    private LocalDateTime publishTime;

    /** 浏览次数 */
    private Integer viewCount;

    /** 课程学习状态（LearningStatus 名称） */
    private String learningStatus;

    /** 课件及学习进度列表（详情） */
    private List<CoursewareProgressVO> coursewares;

    /** 评价汇总（详情） */
    private ReviewSummaryVO reviewSummary;

    /** 课件学习进度 */
    @Data
    public static class CoursewareProgressVO {

        /** 课件ID */
        private Long id;

        /** 课件标题 */
        private String title;

        /** 课件类型（KnowledgeType 编码） */
        private String type;

        /** 课件类型名称 */
        private String typeName;

        /** 文件地址 */
        private String fileUrl;

        /** 文件大小 */
        private Long fileSize;

        /** 文件类型 */
        private String fileType;

        /** 排序 */
        private Integer sortOrder;

        /** 学习状态（LearningStatus 名称） */
        private String learningStatus;

        /** 学习进度（百分比） */
        private Integer progress;

        /** 学习时长（秒） */
        private Long duration;

        /** 播放位置（秒） */
        private Long videoPosition;
    }

    /** 评价汇总 */
    @Data
    public static class ReviewSummaryVO {

        /** 点赞数 */
        private Integer likeCount;

        /** 平均评分 */
        private Double avgScore;

        /** 评论数 */
        private Integer commentCount;
    }
}
