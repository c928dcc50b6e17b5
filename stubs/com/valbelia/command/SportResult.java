// Stands in for the KCT SDK's GPS sport session result: records with their summary fields and detail lists.
package com.valbelia.command;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SportResult {
    public final List<SportRecord> records = new ArrayList<>();

    public static class SportRecord {
        public Integer type;
        public Date startTime;
        public Integer sportTime;
        public Double distance;
        public Double calorie;
        public Integer steps;
        public Integer paddlingNumber;
        public Integer maxHeart;
        public Date maxHeartTime;
        public Integer avgHeart;
        public Integer minHeart;
        public Date minHeartTime;
        public Integer maxFrequency;
        public Integer avgFrequency;
        public Integer minFrequency;
        public Integer swimLength;
        public Integer swolf;
        public Integer posture;
        public Integer maxPace;
        public Integer avgPace;
        public Integer minPace;
        public double startAltitude;
        public double endAltitude;
        public Integer gpsNumber;
        public Integer kilometerSignNumber;
        public Integer stepsNumber;
        public Integer heartRateNumber;
        public Integer swimDetailNumber;
        public Integer frequencyNumber;
        public Integer paceNumber;
        public List<Location> gpsList;
        public List<KilometerPoint> kilometerSignList;
        public List<StepPoint> stepsList;
        public List<HeartPoint> heartRateList;
        public List<SwimPoint> swimDetailList;
        public List<FrequencyPoint> frequencyList;
        public List<PacePoint> paceList;

        public static class KilometerPoint {
            public Date time;
            public Location location;
            public Integer steps;
        }

        public static class StepPoint {
            public Date time;
            public Integer steps;
            public Double distance;
        }

        public static class HeartPoint {
            public Date time;
            public Integer heartRate;
        }

        public static class SwimPoint {
            public Date time;
            public Integer backPaddleNumber;
            public Integer breastPaddleNumber;
            public Integer butterflyPaddleNumber;
            public Integer freestylePaddleNumber;
            public Integer medleyPaddleNumber;
        }

        public static class FrequencyPoint {
            public Date time;
            public Integer frequency;
        }

        public static class PacePoint {
            public Date time;
            public Integer pace;
        }
    }
}
