/*
 * Checks that a student can review a course only after completing it, and that completing it
 * grants its reward credits once. The admin creates and publishes a one-courseware course with 2
 * reward credits, then creates a student and logs in as them. The student finishes the only
 * courseware; this should complete the course and write one credits row, read through the
 * autowired mapper. The student then posts a like, a score and a comment and reads the summary
 * back. Because a review before completion must fail, the order of the calls matters.
 */
package com.dradatro.training.module.knowledge;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.entity.UserCredits;
import com.dradatro.training.module.system.mapper.UserCreditsMapper;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("课程评价与学分")
class KnowledgeReviewControllerTest extends ApiTestSupport {

    /**
     * Reads user credits rows directly, with no HTTP endpoint involved.
     */
    @Autowired
    private UserCreditsMapper userCreditsMapper;

    @Test
    @DisplayName("完成前评价被拒绝；学完得学分后点赞/评分/评论 -> 列表 -> 取消点赞；非法评分被拒绝")
    void reviewAfterCompletion() throws Exception {
        String admin = adminToken();
        long cat = call(json(post("/api/knowledge/category"), Map.of("name", "评分类" + System.nanoTime())), admin).path("data").asLong();
        // A single IMAGE courseware lets one progress report complete the whole course;
        // visibleScope 0 needs no targets.
        long id = call(json(post("/api/knowledge"), Map.of("title", "评价课", "categoryId", cat, "visibleScope", 0, "rewardCredits", 2,
                "coursewares", List.of(Map.of("title", "图", "type", "IMAGE")))), admin).path("data").asLong();
        call(put("/api/knowledge/" + id + "/status").param("action", "PUBLISH"), admin);
        String username = "stu" + System.nanoTime();
        // The realName set here is what the comment list later shows as userName.
        long userId = call(json(post("/api/system/user"), Map.of("username", username, "password", "pass123", "realName", "评价学员",
                "role", "STUDENT", "departmentId", 1)), admin).path("data").asLong();
        String student = login(username, "pass123");
        String review = "/api/student/knowledge/" + id + "/review";
        // The student has not completed the course yet, so the review is refused with FORBIDDEN.
        assertThat(call(json(post(review), Map.of("type", 2, "content", "早评")), student).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());

        call(post("/api/student/knowledge/" + id + "/start"), student);
        // The courseware id is read through the admin endpoint, since only the student's start and
        // progress calls are under test.
        long cw = call(get("/api/knowledge/" + id), admin).path("data").path("coursewares").get(0).path("id").asLong();
        // Progress 100 on the only courseware completes the course, which should produce exactly
        // one credits row worth 2.
        call(json(put("/api/student/knowledge/" + id + "/courseware/" + cw + "/progress"),
                Map.of("coursewareId", cw, "duration", 5, "progress", 100, "source", "FREE")), student);
        assertThat(userCreditsMapper.selectList(new LambdaQueryWrapper<UserCredits>().eq(UserCredits::getUserId, userId)))
                .extracting(UserCredits::getCredits).containsExactly(2);

        // The review type selects the field used: 0 with liked, 1 with score, 2 with content.
        call(json(post(review), Map.of("type", 0, "liked", 1)), student);
        call(json(post(review), Map.of("type", 1, "score", 4)), student);
        call(json(post(review), Map.of("type", 2, "content", "很好")), student);
        // A score of 6 is out of range and returns BAD_REQUEST, so the average below still rests
        // on the single score of 4.
        assertThat(call(json(post(review), Map.of("type", 1, "score", 6)), student).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        JsonNode vo = call(get(review), student).path("data");
        assertThat(vo.path("likeCount").asInt()).isEqualTo(1);
        assertThat(vo.path("avgScore").asDouble()).isEqualTo(4.0);
        assertThat(vo.path("comments").findValuesAsText("userName")).containsExactly("评价学员");
        // Removing the like must flip the caller's liked flag to false.
        call(delete(review + "/like"), student);
        assertThat(call(get(review), student).path("data").path("liked").asBoolean()).isFalse();
    }
}
