// Stands in for the FunDo SDK's record holder: the entries FunDoRecordParser reads from record packets.
package com.obvelio.fundo.bean;

import android.location.Location;

import java.util.Date;
import java.util.List;

public class DataBean {
    public class Entry {
        private int param = -1;
        public Integer type;
        public Date startTime;
        public Date endTime;
        private byte[] raw;

        public Long steps;
        public Double calories;
        public Double distance;
        public Long duration;
        public Long valueD;
        public Long valueE;
        public Long valueM;
        public Long valueN;
        public Long valueO;
        public Long valueP;
        public Long valueQ;
        public Long valueR;
        public Double metricB;
        public Double metricC;
        public Long metricF;
        public Long metricG;
        public Long metricH;
        public Long metricI;
        public Long metricN;
        public Long metricP;
        public Double metricV;
        public Double metricW;
        public Double metricX;
        public Long sampleCount;
        public Long sampleCountCopy;
        public Long extraX;
        public Long extraZ;
        public Long locationCount;
        public Long expectedLocations;
        public Long detailCount;
        public Long longEntryCount;
        public Integer statusA;
        public Integer statusB;
        public Integer statusC;
        public Date statusATime;
        public Date statusCTime;

        public List<IntSample> hrSamples;
        public List<LongSample> sampleSteps;
        public List<DoubleSample> sampleCalories;
        public List<CounterSample> counters;
        public List<Location> locations;
        public List<TimedDouble> speeds;
        public List<Detail> details;
        public List<LongEntry> longEntries;
        public List<PositionSample> positions;
        public List<ComboSample> comboSamples;

        public Entry() {
        }

        public Entry(int param, int type, Date startTime) {
            this.param = param;
            this.type = type;
            this.startTime = startTime;
        }

        public int getType() {
            return type == null ? -1 : type;
        }

        /** The param byte of the record's packet: the one given, else read from the raw frame. */
        public int getParam() {
            return param >= 0 || raw == null || raw.length < 11 ? param : raw[10] & 0xFF;
        }

        /** The sequence number of the frame the record came from. */
        public int getSeq() {
            return raw == null || raw.length < 8 ? -1 : (raw[6] & 0xFF) << 8 | (raw[7] & 0xFF);
        }

        public void setRaw(byte[] raw) {
            this.raw = raw;
        }

        public class Sample<T> {
            public final Date time;
            public final T value;

            Sample(Date time, T value) {
                this.time = time;
                this.value = value;
            }
        }

        public class IntSample extends Sample<Integer> {
            public IntSample(Date time, Integer value) {
                super(time, value);
            }
        }

        public class LongSample extends Sample<Long> {
            public LongSample(Date time, Long value) {
                super(time, value);
            }
        }

        public class DoubleSample extends Sample<Double> {
            public DoubleSample(Date time, Double value) {
                super(time, value);
            }
        }

        public class CounterSample extends Sample<Long> {
            public CounterSample(Date time, Long value) {
                super(time, value);
            }
        }

        public class TimedDouble extends Sample<Double> {
            public TimedDouble(Date time, Double value) {
                super(time, value);
            }
        }

        public class LongEntry extends Sample<Long> {
            public LongEntry(Date time, Long value) {
                super(time, value);
            }
        }

        public class PositionSample extends Sample<Location> {
            public final Long duration;

            public PositionSample(Date time, Location location, Long duration) {
                super(time, location);
                this.duration = duration;
            }
        }

        public class ComboSample {
            public final Date time;
            public final Long steps;
            public final Double calories;

            public ComboSample(Date time, Long steps, Double calories) {
                this.time = time;
                this.steps = steps;
                this.calories = calories;
            }
        }

        public class Detail {
            public final Date time;
            public Long valueA;
            public Long valueB;
            public Long valueC;
            public Long valueD;
            public Long valueE;
            public Long valueF;

            public Detail(Date time) {
                this.time = time;
            }
        }
    }
}
