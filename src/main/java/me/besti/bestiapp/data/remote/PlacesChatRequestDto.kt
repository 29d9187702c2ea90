package me.besti.bestiapp.data.remote

import kotlinx.serialization.Serializable

/**
 * 베스티 동네 AI 챗봇이 보내는 자연어 요청 본문.
 *
 * lat/lng/radiusKm/matchCount/history 는 모두 선택 항목이며 기본값은 null.
 */
@Serializable
data class PlacesChatRequestDto(
    /** 자연어 쿼리 (필수). */
    val message: String,
    /** 명시 위도. */
    val lat: Double? = null,
    /** 명시 경도. */
    val lng: Double? = null,
    /** 반경 km. */
    val radiusKm: Double? = null,
    /** 결과 카드 개수. */
    val matchCount: Int? = null,
    /** Follow-up turn 지원용 이전 user/assistant 메시지 목록. */
    val history: List<PlacesChatHistoryTurnDto>? = null,
)
